/*
 * Codes for usage status, "0" disabled and "1" enabled; ProjectF7FilterHelper filters projects on
 * ENABLE's code.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 使用状态
 */
public enum EnableEnum {
    DISABLE("0", new MultiLangEnumBridge("禁用", "EnableEnum_0", "pmgt-pmbs-common")),
    ENABLE("1", new MultiLangEnumBridge("可用", "EnableEnum_1", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    EnableEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Returns the constant whose code equals value.toString(), for example "0" gives DISABLE; null
     * or another code gives null.
     */
    public static EnableEnum getEnumByValue(Object value) {
        if (null != value) {
            for (EnableEnum enums : EnableEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
