/*
 * Two capital source types, own funds "1" and external financing "2", each with a localised name.
 */
package kd.pmgt.pmbs.common.enums.pmas;

import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmbs.common.enums.MultiLangEnumBridge;

/**
 * 资金来源类型
 */
public enum CapitalTypeEnum {
    OWN_FUNDS("1", new MultiLangEnumBridge("自有资金", "CapitalTypeEnum_0", "pmgt-pmbs-common")),
    EXTERNAL_FINANCING("2", new MultiLangEnumBridge("外部融资", "CapitalTypeEnum_1", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    CapitalTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loaded through the bridge on each call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Matches value.toString() with each code in turn; "2" or the Integer 2 gives
     * EXTERNAL_FINANCING, and null or any other text gives null.
     */
    public static CapitalTypeEnum getEnumByValue(Object value) {
        if (null != value) {
            for (CapitalTypeEnum enums : CapitalTypeEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
