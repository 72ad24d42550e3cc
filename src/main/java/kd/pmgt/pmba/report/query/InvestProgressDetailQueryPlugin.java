/*
 * Builds the rows of an investment progress detail report from checked project approval bills.
 * Conditions come from the fast filter, from each filter item and from custom parameters: appid
 * and formid pick the permission scope, and investcomplete may list approval ids. An org chosen in
 * the filter is trimmed to the orgs the user may query for reports. Every query is also held to
 * checked status, a non-zero project and the permitted orgs, and the rows come back sorted by org.
 */
package kd.pmgt.pmba.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 投资进度明细表查询plugin
 *
 */
public class InvestProgressDetailQueryPlugin extends AbstractReportListDataPlugin {


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> filterItemInfoList =  filterInfo.getFilterItems();

        // Defaults to an empty list so the addAll below works when the form has no fast filter.
        List<QFilter> fastQFilters = Lists.newArrayList();
        if(filterInfo.getFastFilter() != null){
            fastQFilters = filterInfo.getFastFilter().getQFilters();
        }
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.addAll(fastQFilters);
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String appId = (String) customParam.get("appid");
        String formId = (String) customParam.get("formid");
        String proAppIdString = (String) customParam.get("investcomplete");
        // The permitted orgs are used twice: to trim the orgs chosen in the filter, and again as a
        // condition of their own on every query.
        List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(), appId, formId, "reportquery");
        for (FilterItemInfo item : filterItemInfoList){
            String propName = item.getPropName();
            Object value = item.getValue();
            QFilter filter;
            // With one org chosen that the user may not query, the condition becomes org = 0
            // instead of an empty in-list. For example, choosing org 5 when only 3 and 4 are
            // permitted gives org = 0.
            if("qorg.id".equals(propName) && (value instanceof Long)){

                List<Long> orgList = new ArrayList<>(1);
                if(permOrgList.contains(value)){
                    orgList.add((Long)value);
                }
                if(orgList.isEmpty()){
                    filter = new QFilter("org","=",0L);
                }else {
                    filter = new QFilter("org","in",orgList);
                }
            }else if ("qorg.id".equals(propName) && (value instanceof List)){
                // Each chosen id is kept only if it is permitted. Choosing [3, 5] with 3 and 4
                // permitted gives org in [3]; if none match, org = 0 is used as in the single-org
                // case.
                List<Long> selectedIdList = (List<Long>) value;
                List<Long> orgList = new ArrayList<>(selectedIdList.size());
                for(Long orgId:selectedIdList){
                    if(permOrgList.contains(orgId)){
                        orgList.add(orgId);
                    }
                }
                if(orgList.isEmpty()){
                    filter = new QFilter("org","=",0L);
                }else {
                    filter = new QFilter("org","in",orgList);
                }
            }else {
                // Other item names carry one leading character that the approval entity does not
                // use, so it is cut off. For example, "qkind" becomes "kind". The year item is
                // read elsewhere and adds no condition here.
                propName = propName.substring(1);
                if (StringUtils.equals(propName, "year")) {
                    continue;
                }
                filter = new QFilter(propName, item.getCompareType(), item.getValue());
            }
            filterList.add(filter);
        }
        QFilter statusFilter = new QFilter("billstatus","=", StatusEnum.CHECKED.getValue());
        QFilter orgFilter = new QFilter("org","in",permOrgList);
        QFilter proFilter = new QFilter("pro","!=",0);
        // The ids come as one comma-separated string, such as "101,102". Each piece is parsed with
        // Long.parseLong, so a piece that is not a number throws NumberFormatException.
        if (StringUtils.isNotEmpty(proAppIdString)){
            List<Long> proAppIdList = Arrays.stream(StringUtils.split(proAppIdString, ",")).map(Long::parseLong).collect(Collectors.toList());
            QFilter proAppIdFilter = new QFilter("id","in",proAppIdList);
            proFilter.and(proAppIdFilter);
        }
    // The project and org conditions are joined onto statusFilter, and only statusFilter is added
    // to the list.
    statusFilter.and(proFilter).and(orgFilter);
        filterList.add(statusFilter);
        // The aliases rename fields to the report's column keys. For example, id is returned as
        // projectname and org as bizorg.
        String selectField = "currencyfield as currency,id as projectname,org as bizorg,pro as project,billno,billname,prostatus as projectstatus,kind as projectkind,expincomeamount,proleader,leaderconttype,buildnature," +
                "overseapro," +
                "industrykind,industry,investdirection,investkind, " +
                "projcetbugamt,outamount," +
                "description, proadmindivision, needapproval, planbegindate, planenddate, projectapplydate,proproposal";
       return QueryServiceHelper.queryDataSet(this.getClass().getName(),"pmas_pro_approval",selectField,
                filterList.toArray(new QFilter[filterList.size()]),"org");
    }
}
