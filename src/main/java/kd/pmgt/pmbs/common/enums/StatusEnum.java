/*
 * Maps document status letters A, B and C to localised names; the helpers filter status and
 * billstatus on CHECKED's C.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 数据状态
 */
public enum StatusEnum {
    TEMPSAVE("A", new MultiLangEnumBridge("暂存", "StatusEnum_0", "pmgt-pmbs-common")),
    UNCHECKED("B", new MultiLangEnumBridge("已提交", "StatusEnum_1", "pmgt-pmbs-common")),
    CHECKED("C", new MultiLangEnumBridge("已审核", "StatusEnum_2", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    StatusEnum(String value, MultiLangEnumBridge bridge) {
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
     * Matches value.toString() against the letters, so "C" gives CHECKED; unknown text and null
     * give null.
     */
    public static StatusEnum getEnumByValue(Object value) {
        if (null != value) {
            for (StatusEnum enums : StatusEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
