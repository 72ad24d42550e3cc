/*
 * Builds the rows of an overall budget analysis report from project approval bills. Filter items
 * become conditions, with org items trimmed to the orgs the user may query for reports, and other
 * filled items passed through unchanged. The rows are then limited to projects from
 * loadHasPermProjectList. That method joins the projects allowed by team permission with the
 * other-cloud projects for the same orgs. The approval fields are returned sorted by org.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 整体预算分析表
 */
public class ProjectAllBudgetQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> filterItemInfoList =  filterInfo.getFilterItems();
        List<QFilter> fastQFilters = Lists.newArrayList();
        if(filterInfo.getFastFilter() != null){
            fastQFilters = filterInfo.getFastFilter().getQFilters();
        }
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.addAll(fastQFilters);
        Map<String, Object> customParam = reportQueryParam.getCustomParam();
        String appid = "pmba";
        String formid = (String) customParam.get("formid");
        // The app id is fixed to "pmba", and only the form id comes from the custom parameters.
        List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(), appid, formid, "reportquery");
        for (FilterItemInfo item : filterItemInfoList){
            QFilter filter = null;
            String propName = item.getPropName();
            Object value = item.getValue();
            // This report's org item is named "org.id", with no leading character. The trimming
            // works as in the other report: an org that is not permitted becomes org = 0.
            if("org.id".equals(propName) && (value instanceof Long)){

                List<Long> orgList = new ArrayList<>(1);
                if(permOrgList.contains(value)){
                    orgList.add((Long)value);
                }
                if(orgList.isEmpty()){
                    filter = new QFilter("org","=",0L);
                }else {
                    filter = new QFilter("org","in",orgList);
                }
            }else if ("org.id".equals(propName) && (value instanceof List)){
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
            }else if (value != null) {
                // The property name, compare type and value of a filled item are passed through as
                // given. An empty item adds no condition.
                filter = new QFilter(propName, item.getCompareType(), item.getValue());
            }
            // Skips items that produced no condition, so an empty item neither narrows the result
            // nor adds a null to the array.
            if (filter != null) {
                filterList.add(filter);
            }
        }
        //只查询有权限的项目
        Set<Long> projectIds = loadHasPermProjectList(permOrgList);
        // This condition is always added. The permitted projects therefore bound the result even
        // when the user picks no filter at all.
        QFilter proFilter = new QFilter("pro", "in", projectIds);
        filterList.add(proFilter);
        // Here the approval's billname is returned as the project name column.
        String selectField = "id,org,pro,billno,billname as projectname,prostatus,kind,expincomeamount,proleader,leaderconttype," +
                "projcetbugamt,projectapplydate";
        return QueryServiceHelper.queryDataSet(this.getClass().getName(),"pmas_pro_approval",selectField,
                filterList.toArray(new QFilter[0]),"org");
    }

    /**
     * 根据数据权限取满足条件的项目
     * @param orgList 有权限的组织
     * @return 有权限的项目id
     */
    public static Set<Long> loadHasPermProjectList(List<Long> orgList){
        //当前用户id
        long userId = RequestContext.get().getCurrUserId();
        //应用编号
        String appId = "pmba";
        //单据标识(报表的id)
        String billFormId = "pmba_proallbudgetallrpt";
        //项目查询过滤条件(启用，已审核)
        QFilter filter = getProjectQFilter();

        //获取是否启用项目团队权限的系统参数
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        // The status and enable filter, the team permission setting, the user and the orgs all go
        // to the helper, which returns the project ids.
        Set<Long> projectTeamProList = ProjectTeamPermissionHelper.loadHasPermProjects(filter,isTeamPerm,Boolean.TRUE,userId,orgList,appId,billFormId);
        Set<Long> otherCloudProjectIdList = ProjectF7FilterHelper.getOtherCloudProjectIdList(orgList);
        // The other-cloud ids are added into the helper's own set, so an id that appears in both
        // sets is listed once.
        projectTeamProList.addAll(otherCloudProjectIdList);
        return projectTeamProList;
    }

    /**
     * Both conditions must hold: the project is checked and it is enabled.
     */
    public static QFilter getProjectQFilter() {
        QFilter filter = new QFilter("status", QCP.equals, StatusEnum.CHECKED.getValue());
        filter.and("enable", QCP.equals, EnableEnum.ENABLE.getValue());
        return filter;
    }

}
