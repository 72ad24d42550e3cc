/*
 * Ties each data unit toolbar button key to a long divisor and a localised unit name, so a pressed
 * button can be turned into the scale for amounts.
 */
package kd.pmgt.pmbs.common.enums.pmas;

import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmbs.common.enums.MultiLangEnumBridge;

/**
 * 数据单位按钮：值为工具栏按钮标识，unit 为金额的除数
 */
public enum BtnDataUnitEnum {
    BTN_UNIT1("btn_unit1", 1L, new MultiLangEnumBridge("元", "BtnDataUnitEnum_0", "pmgt-pmbs-common")),
    BTN_UNIT2("btn_unit2", 100L, new MultiLangEnumBridge("百元", "BtnDataUnitEnum_1", "pmgt-pmbs-common")),
    BTN_UNIT3("btn_unit3", 1000L, new MultiLangEnumBridge("千元", "BtnDataUnitEnum_2", "pmgt-pmbs-common")),
    BTN_UNIT4("btn_unit4", 10000L, new MultiLangEnumBridge("万元", "BtnDataUnitEnum_3", "pmgt-pmbs-common"));

    private String value;

    /**
     * Divisor for amounts: 25000 shown under BTN_UNIT4 divides by 10000 to 2.5.
     */
    private long unit;

    private MultiLangEnumBridge bridge;

    BtnDataUnitEnum(String value, long unit, MultiLangEnumBridge bridge) {
        this.value = value;
        this.unit = unit;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public long getUnit() {
        return unit;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Looks up by button key, not by divisor: "btn_unit3" gives BTN_UNIT3, while 1000 gives null.
     */
    public static BtnDataUnitEnum getEnumByValue(Object value) {
        if (null != value) {
            for (BtnDataUnitEnum enums : BtnDataUnitEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
