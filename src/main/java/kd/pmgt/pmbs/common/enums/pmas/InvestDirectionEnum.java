/*
 * Three investment directions, infrastructure, industry and public service, coded "1" to "3" with
 * localised names.
 */
package kd.pmgt.pmbs.common.enums.pmas;

import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmbs.common.enums.MultiLangEnumBridge;

/**
 * 投资方向
 */
public enum InvestDirectionEnum {
    INFRASTRUCTURE("1", new MultiLangEnumBridge("基础设施", "InvestDirectionEnum_0", "pmgt-pmbs-common")),
    INDUSTRY("2", new MultiLangEnumBridge("产业发展", "InvestDirectionEnum_1", "pmgt-pmbs-common")),
    PUBLICSERVICE("3", new MultiLangEnumBridge("公共服务", "InvestDirectionEnum_2", "pmgt-pmbs-common"));

    private String value;

    private MultiLangEnumBridge bridge;

    InvestDirectionEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Not cached; each call loads the name through the bridge.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Compares the text of value with each code, so 2 as a number or as a string gives INDUSTRY;
     * null comes back for null or an unmatched code.
     */
    public static InvestDirectionEnum getEnumByValue(Object value) {
        if (null != value) {
            for (InvestDirectionEnum enums : InvestDirectionEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }
}
