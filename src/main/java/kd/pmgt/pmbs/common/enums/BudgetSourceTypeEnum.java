/*
 * Maps each budget source code to an enum constant with a localised name; the codes equal the
 * constant names.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 预算来源类型
 */
public enum BudgetSourceTypeEnum {
    IN("IN", new MultiLangEnumBridge("收入预算", "BudgetSourceTypeEnum_0", "pmgt-pmbs-common")),
    OUT("OUT", new MultiLangEnumBridge("支出预算", "BudgetSourceTypeEnum_1", "pmgt-pmbs-common")),
    TOTAL("TOTAL", new MultiLangEnumBridge("总预算", "BudgetSourceTypeEnum_2", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    BudgetSourceTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * The name is looked up through the bridge on every call.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Compares value.toString() with each code in declaration order, so "OUT" gives OUT; null or
     * an unknown code gives null.
     */
    public static BudgetSourceTypeEnum getEnumByValue(Object value) {
        if (null != value) {
            for (BudgetSourceTypeEnum enums : BudgetSourceTypeEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
