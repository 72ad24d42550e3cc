/*
 * Every enum constant in these files keeps one bridge and calls loadKDString from getName, which
 * passes the three stored strings to ResManager.loadKDString.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：名称在每次取用时按资源加载
 */
public class MultiLangEnumBridge {

    private String description;

    private String resourceID;

    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
