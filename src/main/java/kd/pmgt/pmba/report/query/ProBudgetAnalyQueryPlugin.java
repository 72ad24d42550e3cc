/*
 * Produces one row per permitted project with its income budget total, its expense budget total
 * and the expense already used. query gets the project id set once, and every helper filters by
 * that same set. The bare project list is the left side of three left joins, so a project with no
 * budget or usage still appears, with null in the missing columns. The budget totals take a
 * per-project maximum. The used amount sums final settlements, contracts without a final
 * settlement, and cost split amounts.
 */
package kd.pmgt.pmba.report.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

/**
 * 项目预算收支分析表
 */
public class ProBudgetAnalyQueryPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam param, Object queryParam) throws Throwable {
        Set<Object> projectIdSet = getProjectIdSet(param);
        DataSet projectDataSet = getProjectDataSet(projectIdSet);
        DataSet inBudGetDataSet = getInBudgetDataSet(projectIdSet);
        // A left join keeps every project. totalinbudgetamt is null where the project has no
        // matching income budget bill.
        DataSet proInBudgetAmtSet = projectDataSet
                .join(inBudGetDataSet, JoinType.LEFT)
                .on("project", "project")
                .select(new String[]{"project"}, new String[]{"totalinbudgetamt"})
                .finish();
        DataSet outBudgetDataSet = getOutBudgetDataSet(projectIdSet);
        DataSet proInOutBudgetAmtSet = proInBudgetAmtSet
                .leftJoin(outBudgetDataSet).on("project", "project")
                .select(new String[]{"project", "totalinbudgetamt"}, new String[]{"totaloutbudgetamt"})
                .finish();
        DataSet outBudgetUsedAmtDataSet = getOutBudgetUsedAmtDataSet(projectIdSet);
        // The summed usage column is renamed outbudgetusedamt. Projects with no settlement,
        // contract or cost rows get null here.
        return proInOutBudgetAmtSet.leftJoin(outBudgetUsedAmtDataSet).on("project", "project")
                .select(new String[]{"project", "totalinbudgetamt", "totaloutbudgetamt"}, new String[]{"usedamt as outbudgetusedamt"})
                .finish();

    }



    /**
     * 获取有权限的项目清单
     * @param param 查询参数
     * @return 有权限的项目
     */
    protected Set<Object> getProjectIdSet(ReportQueryParam param) {
        // The admin org in the filter seeds the org list that is passed to the permission helper.
        FilterInfo filterInfo = param.getFilter();
        //获取管理权限组织
        DynamicObject adminOrg = filterInfo.getDynamicObject("adminorg");
        //包含下级
        boolean includeSub =filterInfo.getBoolean("includesub");
        List<Long> orgList = new ArrayList<>();
        orgList.add(adminOrg.getLong("id"));
        String userId = RequestContext.get().getUserId();
        String entityNum = "pmba_probudgetanalyrpt";
        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
        // The helper's result replaces the seed list, so the project query below uses only the
        // orgs it returns.
        orgList = ProjectPermissionHelper.getAllPermOrgsByPermItem("15", orgList, includeSub, userId, appId, entityNum, "47150e89000000ac");
        //过滤出状态为启用、已审核且有效的项目
        Set<Object> permProjIdSet = new HashSet<>(16);
        QFilter projectOrgFilter = new QFilter("pmascreateorg", "in", orgList);
        // Projects are picked by the org that created them, not by any org chosen elsewhere in the
        // filter.
        DynamicObjectCollection projectArr = QueryServiceHelper.query("bd_project", "id", new QFilter[]{projectOrgFilter});
        for (DynamicObject project : projectArr) {
            permProjIdSet.add(project.get("id"));
        }
        // A second pass keeps only the projects the status helper returns. The set is cleared and
        // refilled with their primary keys, so the result holds only projects that pass both the
        // org step and the status step.
        DynamicObject[] permProjectByStatus = ProjectPermissionHelper.getPermProjectByStatus(permProjIdSet, null);
        permProjIdSet.clear();
        for (DynamicObject project : permProjectByStatus){
            permProjIdSet.add(project.getPkValue());
        }
        return permProjIdSet;
    }


    /**
     * 过滤符合要求的项目
     * @param projectIdSet 有权限的项目id
     * @return 选择的项目id
     */
    protected DataSet getProjectDataSet(Set<Object> projectIdSet) {
        //过滤出有权限的项目id清单
        QFilter projectFilter = new QFilter("id", "in", projectIdSet);
        // Returns a single column named project, which is the join key that all three budget data
        // sets use.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_project",
                "id as project", new QFilter[]{projectFilter}, null);
    }


    /**
     * 获取项目进收款金额
     * @param  projectIdSet 有权限的项目
     * @return 选择的项目的收款金额
     */
    protected DataSet getInBudgetDataSet(Set<Object> projectIdSet) {
        //构造过滤条件
        QFilter projectIdFilter = new QFilter("project", "in", projectIdSet);
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.equals, "IN");
        QFilter isValidFilter = new QFilter("isvalid", QCP.equals, "1");
        // The two max aggregations are independent of each other. totalinbudgetamt is therefore
        // the largest totalamount among the project's valid checked bills, not the amount on the
        // highest-stage bill. For example, stage 1 at 500 and stage 2 at 300 gives 500.
        String selectString = "project,totalamount,budgetstage.seqno as seqno,version";
        //查询进收款预算金额，关联预算阶段，与sequence的版本字段
        DataSet inBudgetDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmas_inbudget",
                selectString, new QFilter[]{billStatusFilter, projectIdFilter, sourceTypeFilter, isValidFilter}, "");
        //按项目分组，取最大阶段序号与最大进收款额
        return inBudgetDataSet.groupBy(new String[]{"project"}).max("seqno").max("totalamount")
                .finish().select("project,totalamount as totalinbudgetamt");
    }

    /**
     * 获取项目支出预算金额
     * @param projectId 有权限的项目
     * @return 选择的项目的支出预算金额
     */
    protected DataSet getOutBudgetDataSet(Set<Object> projectId) {
        QFilter projectIdFilter = new QFilter("project", QCP.in, projectId);
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        // Takes every source type except the income one, and does it through the enum rather than
        // the literal "IN" used for income bills.
        QFilter sourceTypeFilter = new QFilter("sourcetype", QCP.not_equals, BudgetSourceTypeEnum.IN.getValue());
        QFilter isValidFilter = new QFilter("isvalid", QCP.equals, "1");
        String selectString = "project,totalamount,budgetstage.seqno as seqno,version";
        DataSet outBudgetDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmas_outbudget",
                selectString, new QFilter[]{billStatusFilter, projectIdFilter, sourceTypeFilter, isValidFilter}, "");
        // The same independent maximum applies, so the result is the largest expense bill total
        // per project.
        return outBudgetDataSet.groupBy(new String[]{"project"}).max("seqno").max("totalamount")
                .finish().select("project,totalamount as totaloutbudgetamt");
    }

    /**
     * 获取项目支出预算使用情况
     * @param projectId 选择的项目id清单
     * @return 选择的项目的预算使用情况
     */
    protected DataSet getOutBudgetUsedAmtDataSet(Set<Object> projectId) {
        //支出预算使用构成：已审批的最终结算 + 未最终结算的支出合同 + 项目费用成本
        QFilter projectIdFilter = new QFilter("project", QCP.in, projectId);
        QFilter billStatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter payDirectionFilter = new QFilter("paydirection", QCP.equals, "out");
        //支出最终结算
        String selectFields = "project,contract, apptaxamount as usedamt";
        // Each settled contract adds its settlement amount including tax. The contract column is
        // read next to keep the contract itself from being counted twice.
        DataSet outFinalSet =  QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmct_outfinalsettle",
                selectFields, new QFilter[]{payDirectionFilter, billStatusFilter, projectIdFilter}, "");
        //拿到最终结算使用的合同id
        Set<Object> finalContIdSet = new HashSet<>();
        // The loop reads a copy, so outFinalSet can still be used in the union at the end of this
        // method.
        for(Row row : outFinalSet.copy()) {
            finalContIdSet.add(row.get("contract"));
        }
        //过滤出未最终结算的支出合同
        String selectString = "project,totaloftaxamount as usedamt";
        // Contracts that already have a final settlement are left out, so the settlement amount
        // stands in for the contract total. For example, a contract of 100 settled at 95 counts
        // 95, not 195.
        QFilter notFinalFilter = new QFilter("id", QCP.not_in, finalContIdSet);
        DataSet outContractAmtDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmct_outcontract",
                selectString, new QFilter[]{projectIdFilter, billStatusFilter, payDirectionFilter, notFinalFilter}, null);

        //拿到不启用多项目分摊的项目id过滤出费用成本
        QFilter unEnableMultiProFilter = new QFilter("enablemultipro", QCP.equals, false);
        // Collects the projects that have single-project cost split bills. distinct() removes the
        // repeats that occur when one project has several bills.
        DynamicObject[] unEnableMultiProjectEntries = BusinessDataServiceHelper.load("pmco_procostsplit"
                , "project", new QFilter[]{projectIdFilter, unEnableMultiProFilter});
        List<Object> unEnableMulitiProId = Arrays.stream(unEnableMultiProjectEntries)
                .map(it -> it.getDynamicObject("project").getPkValue()).distinct()
                .collect(Collectors.toList());
        QFilter unEnableMultiProIdFilter = new QFilter("project", QCP.in , unEnableMulitiProId);
        //查询无需多项目分摊的费用成本金额
        DataSet proCostUsedAmtDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmco_procostsplit",
                "project,totalcostamt as usedamt", new QFilter[]{billStatusFilter, unEnableMultiProIdFilter, unEnableMultiProFilter}, null);
        //启用多项目分摊的费用成本过滤项目分摊业务
        // Selects the multi-project split bills that allocate to any of the projects, also to a
        // project that has single-project bills as well.
        QFilter proFilter = new QFilter("procostsplitentry.entryproject","in",projectId);
        QFilter enableMultiProFilter = new QFilter("enablemultipro", QCP.equals, true);
        // Only the bill ids are read here. The amounts are read per entry in the two queries
        // below.
        DynamicObjectCollection costSplits = QueryServiceHelper.query("pmco_procostsplit", "id", new QFilter[]{billStatusFilter, proFilter, enableMultiProFilter});
        Set<Long> costSplitIds = costSplits.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
        QFilter enableMultiProIdFilter = new QFilter("id", QCP.in , costSplitIds);
        //拿到收款资金情况
        DynamicObject[] inFundItem = BusinessDataServiceHelper.load("pmct_funditem", "id"
                , new QFilter[]{new QFilter("paydirection", QCP.equals, "IN")});
        //查询收款资金项的支出成本金额（为负）
        QFilter inFundItemFilter = new QFilter("procostsplitentry.funditem", QCP.in,
                Arrays.stream(inFundItem).map(it->it.getLong("id")).collect(Collectors.toList()));
        // Entries on income fund items are negated, so they lower the used amount. For example, an
        // entry of 200 adds -200. These queries do not limit entryproject, so entries for projects
        // outside the set may appear; those rows drop out at the left join in query.
        DataSet inCostUsedAmtDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmco_procostsplit",
                "procostsplitentry.entryproject AS project, 0-procostsplitentry.costamt AS usedamt"
                , new QFilter[]{enableMultiProIdFilter, inFundItemFilter}, null);
        //查询付款资金项的支出成本金额
        QFilter outFundItemFilter = new QFilter("procostsplitentry.funditem", QCP.not_in,
                Arrays.stream(inFundItem).map(it->it.getLong("id")).collect(Collectors.toList()));
        // All other fund items add their cost amount as it is. Together with the query above, each
        // entry of the chosen bills is counted exactly once.
        DataSet outCostUsedAmtDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmco_procostsplit",
                "procostsplitentry.entryproject AS project, procostsplitentry.costamt AS usedamt"
                , new QFilter[]{enableMultiProIdFilter, outFundItemFilter}, null);
        //与最终结算，合同成本合并
        return outFinalSet.select("project,usedamt")
                .union(proCostUsedAmtDataSet)
                .union(outContractAmtDataSet)
                .union(inCostUsedAmtDataSet)
                .union(outCostUsedAmtDataSet)
                .groupBy(new String[]{"project"})
                .sum("usedamt").finish();
    }

}
