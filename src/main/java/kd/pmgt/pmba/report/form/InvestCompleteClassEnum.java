package kd.pmgt.pmba.report.form;

import kd.bos.dataentity.utils.StringUtils;
import kd.pmgt.pmbs.common.enums.MultiLangEnumBridge;

/**
 * 投资完成情况分析-分类项值
 */
public enum InvestCompleteClassEnum {
    /**
     * The values are classification keys. Names are localised each time getName is called.
     */
    INDUSTRY_KIND("industrykind", new MultiLangEnumBridge("按产业类别分", "InvestCompleteClassEnum_0", "pmgt-pmba-report")),
    INVEST_DIRECTION("investdirection", new MultiLangEnumBridge("按投资领域分", "InvestCompleteClassEnum_1", "pmgt-pmba-report")),
    OVERSEA_PRO("overseapro", new MultiLangEnumBridge("按投资地域分", "InvestCompleteClassEnum_2", "pmgt-pmba-report")),
    BUILD_NATURE("buildnature", new MultiLangEnumBridge("按投资阶段分", "InvestCompleteClassEnum_3", "pmgt-pmba-report")),
    PROJECT_KIND("projectkind", new MultiLangEnumBridge("按投资类别分", "InvestCompleteClassEnum_4", "pmgt-pmba-report"));

    /* The enum value */
    private String value;

    /* The enum bridge value */
    private MultiLangEnumBridge bridge;

    InvestCompleteClassEnum(String value, MultiLangEnumBridge bridge){
        this.value = value;
        this.bridge = bridge;
    }

    /**
     * Gets value.
     *
     * @return the value
     */
    public String getValue(){
        return value;
    }


    public String getName(){
        return bridge.loadKDString();
    }

    /**
     * Searches the classification values by the string form of value. Returns null when value is
     * null or nothing matches.
     */
    public static InvestCompleteClassEnum getEnumByValue(Object value) {
        if( null != value) {
            for (InvestCompleteClassEnum enums : InvestCompleteClassEnum.values()) {
                if (StringUtils.equals(value.toString(), enums.getValue())) {
                    return enums;
                }
            }
        }
        return null;
    }

}
