/*
 * Builds the data set for a report over audited project approval records, limited to what the
 * current user may see. The fast filter and the selected filter items become QFilter conditions,
 * and any chosen organizations are cut down to those the user may query. An audited-status
 * condition and a project condition from loadHasPermProjectList are then added. Rows come from
 * pmas_pro_approval, sorted by org.
 */
package kd.pmgt.pmba.report.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

public class ProjectYearBudgetAllQueryPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> filterItemInfoList = filterInfo.getFilterItems();
        List<QFilter> filterList = new ArrayList<>(10);
        if (filterInfo.getFastFilter() != null) {
            filterList.addAll(filterInfo.getFastFilter().getQFilters());
        }

        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String appid = (String) customParam.get("appid");
        String formid = (String) customParam.get("formid");
        // These are the organizations the current user may query under the app and form ids from
        // the custom parameters. Both the org filter below and the project permission lookup
        // depend on this list.
        List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), appid, formid, "reportquery");
        //组织赋值
        for (FilterItemInfo item : filterItemInfoList) {
            String propName = item.getPropName();
            Object value = item.getValue();
            if ("orgfilter.id".equals(propName)) {
                List<Long> orgList = new ArrayList<>(1);
                // The org filter value is either a single Long or a List of ids. Any other type
                // leaves orgList empty.
                if (value instanceof Long) {
                    if (permOrgList.contains(value)) {
                        orgList.add((Long) value);
                    }
                } else if (value instanceof List) {
                    List<Long> selectedIdList = (List<Long>) value;
                    for (Long orgId : selectedIdList) {
                        if (permOrgList.contains(orgId)) {
                            orgList.add(orgId);
                        }
                    }
                }
                QFilter filter;
                // When none of the selected orgs is permitted, an org = 0 condition is used
                // instead of an empty in-list. For example, selecting orgs 5 and 7 when only 9 is
                // permitted gives org = 0.
                if (orgList.isEmpty()) {
                    filter = new QFilter("org", "=", 0L);
                } else {
                    filter = new QFilter("org", "in", orgList);
                }
                filterList.add(filter);
                continue;
            }
            // Any property whose name merely contains "kind" or "prostatus" is passed through with
            // its own compare type and value. All other filter items are ignored.
            if (propName.contains("kind") || propName.contains("prostatus")) {
                QFilter filter = new QFilter(propName, item.getCompareType(), item.getValue());
                filterList.add(filter);
                continue;
            }
        }

        //单据状态=已审核，且只查询有权限的项目
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // This is applied whether or not an org was chosen, so rows stay confined to permitted
        // projects even without an org filter.
        Set<Long> projectIds = loadHasPermProjectList(permOrgList);
        QFilter proFilter = new QFilter("pro", "in", projectIds);
        filterList.add(proFilter);
        filterList.add(statusFilter);


        // Aliases rename columns for the report, such as pro to project and projcetbugamt to
        // approvalamount.
        String selectField = "currencyfield,id as approvalid,org,pro as project,billno,billname as projectname,prostatus,kind,expincomeamount," +
                "proleader,leaderconttype,buildnature,overseapro,projectarea,industrykind,industry," +
                "investdirection,investkind,createorg,projcetbugamt as approvalamount";

        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmas_pro_approval",
                selectField, filterList.toArray(new QFilter[0]), "org");
    }

    /**
     * Returns the ids of projects the current user may see within the given orgs, with the app and
     * form fixed to pmba and pmba_proyearbudgetallrpt.
     */
    public static Set<Long> loadHasPermProjectList(List<Long> orgList) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = "pmba";
        String billFormId = "pmba_proyearbudgetallrpt";
        //给F7用的
        QFilter filter = ProjectF7FilterHelper.getProjectQFilter();
        //获取“项目团队权限控制”参数的开启情况。true-启用 false-未启用
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        // Team-level permission is applied only when the system parameter read above is on.
        Set<Long> projectTeamProList = ProjectTeamPermissionHelper.loadHasPermProjects(filter, isTeamPerm,
                Boolean.TRUE, userId, orgList, appId, billFormId);
        // 跨云项目，按组织查询出有权限的项目
        Set<Long> otherCloudProjectIdList = ProjectF7FilterHelper.getOtherCloudProjectIdList(orgList);
        // Cross-cloud projects are merged into the same set, so an id found by both lookups
        // appears once.
        projectTeamProList.addAll(otherCloudProjectIdList);
        return projectTeamProList;
    }
}
