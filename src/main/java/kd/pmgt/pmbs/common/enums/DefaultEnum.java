/*
 * Pairs the codes "0" and "1" with no and yes names; ProjectPermFilterHelper compares a stored
 * parameter with YES's code.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 是否
 */
public enum DefaultEnum {
    NO("0", new MultiLangEnumBridge("否", "DefaultEnum_0", "pmgt-pmbs-common")),
    YES("1", new MultiLangEnumBridge("是", "DefaultEnum_1", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    DefaultEnum(String value, MultiLangEnumBridge bridge) {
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
     * Matches on toString, so Integer 1 gives YES, while Boolean true, whose text is "true", gives
     * null.
     */
    public static DefaultEnum getEnumByValue(Object value) {
        if (null != value) {
            for (DefaultEnum enums : DefaultEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
