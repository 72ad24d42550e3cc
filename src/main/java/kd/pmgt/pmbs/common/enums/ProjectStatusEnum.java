/*
 * Lists four project states with two-digit codes from 01 to 04, each with a localised name.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 项目状态：值为项目状态的编码
 */
public enum ProjectStatusEnum {
    RESERVE("01", new MultiLangEnumBridge("储备", "ProjectStatusEnum_0", "pmgt-pmbs-common")),
    APPROVAL_IN("02", new MultiLangEnumBridge("立项", "ProjectStatusEnum_1", "pmgt-pmbs-common")),
    IMPLEMENT("03", new MultiLangEnumBridge("实施", "ProjectStatusEnum_2", "pmgt-pmbs-common")),
    CLOSED("04", new MultiLangEnumBridge("关闭", "ProjectStatusEnum_3", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    ProjectStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each call loads the name again through the bridge.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Codes are compared as text, so the leading zero matters: "03" gives IMPLEMENT, while Integer
     * 3 becomes "3" and gives null.
     */
    public static ProjectStatusEnum getEnumByValue(Object value) {
        if (null != value) {
            for (ProjectStatusEnum enums : ProjectStatusEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
