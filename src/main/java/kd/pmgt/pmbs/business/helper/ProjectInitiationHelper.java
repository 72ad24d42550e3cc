/*
 * Compares two kinds of checked project documents by date to pick the investment amount in force
 * on a given day.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目立项工具类
 */
public class ProjectInitiationHelper {

    /**
     * 截至指定日期项目最新审批的投资总额：取日期不晚于该日的已审核立项与立项调整中最晚的一张，都没有时为 0
     */
    public BigDecimal obtainLastApprovalAmt(Date date, DynamicObject pro) {
        QFilter approvalFilter = new QFilter("pro", "=", pro.getPkValue());
        approvalFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        approvalFilter.and("projectapplydate", "<=", date);
        // queryOne takes a single matching approval; no ordering is given for it.
        DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", "projectapplydate as approvaldate, projcetbugamt",
                new QFilter[]{approvalFilter});
        QFilter adjustFilter = new QFilter("pro", "=", pro.getPkValue());
        adjustFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
        adjustFilter.and("auditdate", "<=", date);
        // Ordered by auditdate descending, so element 0 is the latest adjustment; both queries
        // alias their date as approvaldate so one name compares them.
        DynamicObjectCollection adjusts = QueryServiceHelper.query("pmas_pro_approvaladjust", "auditdate as approvaldate, projcetbugamt",
                new QFilter[]{adjustFilter}, "auditdate desc");
        DynamicObject adjust = adjusts.isEmpty() ? null : adjusts.get(0);
        // On equal dates the adjustment wins because the test is "not before"; with only one of
        // the two present, that one is used.
        DynamicObject last = adjust != null && (approval == null || !adjust.getDate("approvaldate").before(approval.getDate("approvaldate")))
                ? adjust : approval;
        return last == null ? BigDecimal.ZERO : last.getBigDecimal("projcetbugamt");
    }
}
