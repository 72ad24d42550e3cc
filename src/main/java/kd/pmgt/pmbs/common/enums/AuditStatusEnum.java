package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 单据状态
 */
public enum AuditStatusEnum {
    SAVE("A", new MultiLangEnumBridge("暂存", "AuditStatusEnum_0", "pmgt-pmbs-common")),
    SUBMIT("B", new MultiLangEnumBridge("已提交", "AuditStatusEnum_1", "pmgt-pmbs-common")),
    AUDIT("C", new MultiLangEnumBridge("已审核", "AuditStatusEnum_2", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    AuditStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public static AuditStatusEnum getEnumByValue(Object value) {
        if (null != value) {
            for (AuditStatusEnum enums : AuditStatusEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
