/*
 * Two investment kinds, main industry "1" and non-main industry "2", with localised names.
 */
package kd.pmgt.pmbs.common.enums.pmas;

import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmbs.common.enums.MultiLangEnumBridge;

/**
 * 投资种类
 */
public enum InvestKindEnum {
    MAININDUSTRY("1", new MultiLangEnumBridge("主业投资", "InvestKindEnum_0", "pmgt-pmbs-common")),
    NONMAININDUSTRY("2", new MultiLangEnumBridge("非主业投资", "InvestKindEnum_1", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    InvestKindEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Looks the name up through the bridge each time.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Returns the constant whose code equals value.toString(): "1" gives MAININDUSTRY, while null,
     * "3" or an empty string give null.
     */
    public static InvestKindEnum getEnumByValue(Object value) {
        if (null != value) {
            for (InvestKindEnum enums : InvestKindEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
