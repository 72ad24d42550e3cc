/*
 * Four building natures, new, extension, reconstruction and relocation, coded "1" to "4" with
 * localised names.
 */
package kd.pmgt.pmbs.common.enums.approval;

import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmbs.common.enums.MultiLangEnumBridge;

/**
 * 建设性质
 */
public enum BuildNatureEnum {
    NEWBUILD("1", new MultiLangEnumBridge("新建", "BuildNatureEnum_0", "pmgt-pmbs-common")),
    EXTENSION("2", new MultiLangEnumBridge("扩建", "BuildNatureEnum_1", "pmgt-pmbs-common")),
    RECONSTRUCTION("3", new MultiLangEnumBridge("改建", "BuildNatureEnum_2", "pmgt-pmbs-common")),
    RELOCATION("4", new MultiLangEnumBridge("迁建", "BuildNatureEnum_3", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    BuildNatureEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name is not cached; each call loads it through the bridge.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Any object whose text equals a code matches, so the Long 3 and the string "3" both give
     * RECONSTRUCTION; null, "0" or "5" give null.
     */
    public static BuildNatureEnum getEnumByValue(Object value) {
        if (null != value) {
            for (BuildNatureEnum enums : BuildNatureEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
