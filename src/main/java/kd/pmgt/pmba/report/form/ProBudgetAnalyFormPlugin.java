/*
 * Runs a project budget analysis report. It defaults the business organization filter, limits
 * which organizations can be picked, and refuses to query until one is chosen. processRowData
 * works out profit, remaining budget, percentage ratios and a report currency for each row.
 * afterQuery reads the report's rows in pages and copies those values into the "projectentry"
 * grid. Clicking a link in that grid opens the latest valid budget bill, the project kanban or the
 * project record. None of the click or picker handlers run unless registerListener has attached
 * them first.
 */
package kd.pmgt.pmba.report.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目预算分析报表插件
 */
public class ProBudgetAnalyFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    public static final String PROCESS_DATA = "processData";

    @Override
    public void beforeBindData(EventObject e)  {
        super.beforeBindData(e);
        // Presets the filter to the current request's organization before binding, so a first
        // query can pass verifyQuery without the user picking one.
        getModel().setValue("adminorg", RequestContext.get().getOrgId());
    }

    /**
     * Narrows the adminorg picker to the organizations the permission service returns for the
     * current user, this form's entity and the app that owns that entity; pickers for other fields
     * are left untouched.
     */
    public void beforeF7Select(BeforeF7SelectEvent e){
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String propName = e.getProperty().getName();
        if (StringUtils.equals("adminorg", propName)) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String entityNum = this.getView().getEntityId();
            String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId, entityNum, "47150e89000000ac");
            // No filter is added when the result is null or grants every organization, so in those
            // cases the picker lists all organizations.
            if (result!=null &&!result.hasAllOrgPerm()){
                List<Long> allPermOrgs = result.getHasPermOrgs();
                QFilter orgFilter = new QFilter("id", "in", allPermOrgs);
                showParameter.getListFilterParameter().getQFilters().add(orgFilter);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Attaches this plugin to the projectentry grid's hyperlink clicks and the adminorg
        // picker; without this, hyperLinkClick and beforeF7Select are never called.
        super.registerListener(e);
        EntryGrid entryEntity = getControl("projectentry");
        entryEntity.addHyperClickListener(this);
        BasedataEdit adminOrg = getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // An empty page skips the approval lookup and all derivations.
        if (rowData.size() > 0) {

            //查询项目
            Set<Object> proIdSet = rowData.stream()
                    .filter(dyn -> dyn.getDynamicObject("project") != null)
                    .map(dyn -> dyn.getDynamicObject("project").getPkValue())
                    .collect(Collectors.toSet());
            // Gathers the distinct project ids of this page, skipping rows with no project, so
            // approved project approvals (billstatus CHECKED) are fetched in one query instead of
            // one per row.
            QFilter proFilter = new QFilter("pro", "in", proIdSet);
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            DynamicObjectCollection proAppObjs = QueryServiceHelper.query("pmas_pro_approval", "pro.id,currencyfield.id",
                    new QFilter[]{proFilter, statusFilter});
            // A project with several approved approvals maps to a list of them; only the first is
            // used further down.
            Map<Object, List<DynamicObject>> proAppIdToAppObjMap = proAppObjs.stream().collect(Collectors.groupingBy(obj -> obj.getLong("pro.id")));

            rowData.forEach(dyn -> {
                BigDecimal totalInBudgetAmt = dyn.getBigDecimal("totalinbudgetamt");
                BigDecimal totalOutBudgetAmt = dyn.getBigDecimal("totaloutbudgetamt");
                BigDecimal OutBudgetUsedAmt = dyn.getBigDecimal("outbudgetusedamt");
                // Profit is in-budget minus out-budget, and remaining is out-budget minus used;
                // with in 1200, out 1000 and used 250 this gives a profit of 200 and 750
                // remaining.
                BigDecimal expectprofit = totalInBudgetAmt.subtract(totalOutBudgetAmt);
                BigDecimal outBudgetRemainAmt = totalOutBudgetAmt.subtract(OutBudgetUsedAmt);
                String expectProfitRatioString="";
                String outBudgetRemainRatioString="";
                // A zero out-budget leaves both ratios as empty strings instead of dividing by
                // zero; otherwise 200/1000 gives 0.2000, which becomes "20.00%".
                if(totalOutBudgetAmt.compareTo(BigDecimal.ZERO)!=0){
                    // The quotient is rounded to 4 decimals before being turned into a percentage,
                    // so 1/3 becomes 0.3333 and then shows as "33.33%".
                    BigDecimal expectProfitRatio =  expectprofit.divide(totalOutBudgetAmt,4,RoundingMode.HALF_UP);
                    expectProfitRatioString = expectProfitRatio.multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP).toString()+"%";
                }
                if(totalOutBudgetAmt.compareTo(BigDecimal.ZERO)!=0){
                    // Uses the same zero guard and rounding as the profit ratio, so 750/1000 shows
                    // as "75.00%".
                    BigDecimal outBudgetRemainRatio =  outBudgetRemainAmt.divide(totalOutBudgetAmt,4,RoundingMode.HALF_UP);
                    outBudgetRemainRatioString = outBudgetRemainRatio.multiply(new BigDecimal(100)).setScale(2,RoundingMode.HALF_UP).toString()+"%";
                }

                // These derived fields are the ones afterQuery later copies into the grid's
                // eexpectprofit, eoutbudgetremainamt and ratio columns.
                dyn.set("expectprofit", expectprofit);
                dyn.set("outbudgetremainamt", outBudgetRemainAmt);
                dyn.set("expectprofitratio", expectProfitRatioString);
                dyn.set("outbudgetremainratio", outBudgetRemainRatioString);

                DynamicObject project = dyn.getDynamicObject("project");
                List<DynamicObject> proApps = project == null ? null : proAppIdToAppObjMap.get(project.getPkValue());
                // When a project has no approved approval, reportcurrency is not set here, and the
                // entry currency lookup in afterQuery receives whatever value the row already had.
                if (proApps != null && !proApps.isEmpty()) {
                    DynamicObject proApp = proApps.get(0);
                    dyn.set("reportcurrency", proApp.getLong("currencyfield.id"));
                }
            });
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        int rowIndex = event.getRowIndex();
        String fieldName = event.getFieldName();
        // Every link on a row is resolved through that row's eproject value, which afterQuery
        // filled from the report row's project.
        Object projectId = ((DynamicObject)getModel().getValue("eproject", rowIndex)).getPkValue();

        QFilter projectFilter = new QFilter("project", "=", projectId);
        // Only bills with status "C" and isvalid "1" are taken into account for both budget links.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter isValidFilter = new QFilter("isvalid", "=", "1");

        //目标成本：跳转到分析里面目标成本变更阶段
        if (StringUtils.equals("etotaloutbudgetamt", fieldName)){
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", "OUT");
            // Sorting by budget stage sequence descending puts the highest stage first; if nothing
            // matches, the click opens nothing.
            DynamicObjectCollection outBudgetCol = QueryServiceHelper.query("pmas_outbudget", "id,budgetstage.seqno",
                    new QFilter[]{projectFilter, billStatusFilter, isValidFilter, sourceTypeFilter}, "budgetstage.seqno desc");
            if (outBudgetCol!=null && outBudgetCol.size()>0){
                DynamicObject outBudget = outBudgetCol.get(0);
                showForm("pmas_outbudget", "pkId", outBudget.getString("id"));
            }
        }
        //目标收入：跳转到分析里面目标收入变更阶段
        else if (StringUtils.equals("etotalinbudgetamt", fieldName)){
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", "IN");
            DynamicObjectCollection inBudgetCol = QueryServiceHelper.query("pmas_inbudget", "id,budgetstage.seqno",
                    new QFilter[]{projectFilter, billStatusFilter, isValidFilter, sourceTypeFilter}, "budgetstage.seqno desc");
            if (inBudgetCol!=null && inBudgetCol.size()>0){
                DynamicObject inBudget = inBudgetCol.get(0);
                showForm("pmas_inbudget", "pkId", inBudget.getString("id"));
            }
        }

        else if (StringUtils.equals("eproject", fieldName)){
            // Unlike processRowData, this lookup has no billstatus filter, so any approval of the
            // project counts.
            DynamicObject proApproval = QueryServiceHelper.queryOne("pmas_pro_approval", "id,pro", new QFilter[]{new QFilter("pro", "=", projectId)});
            Map<String, Object> map=new HashMap<>();
            if (proApproval != null){
                Map<String,Object> custormMap=new HashMap<>();
                // The kanban form receives the approval id through customParams under the key
                // proAppId and opens in a new main tab.
                custormMap.put("proAppId",proApproval.getString("id"));
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", custormMap);

                FormShowParameter parameter= FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
            else {
                // Without an approval, the project's own record opens as a modal dialog, keyed by
                // its primary key.
                map.put("formId", "bd_project");
                map.put("pkId", projectId.toString());
                FormShowParameter parameter= FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Builds a show parameter from a form id and a single id entry, then opens it in a new
     * main-page tab; both budget links pass "pkId" with the chosen bill's id.
     */
    private void showForm(String formId, String idKey, String idValue) {
        Map<String,Object> map=new HashMap<>();
        map.put("formId", formId);
        map.put(idKey, idValue);
        FormShowParameter parameter= FormShowParameter.createFormShowParameter(map);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();
        DynamicObject adminOrg = filterCondition.getDynamicObject("adminorg");
        // Stops the query and shows a tip when the organization filter is empty, for example after
        // the user clears the default set in beforeBindData.
        if (adminOrg == null) {
            //请选择业务组织
            view.showTipNotification(ResManager.loadKDString("请选择业务组织。","ProBudgetAnalyFormPlugin_0", "pmgt-pmba-report", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        //自己构造数据
        ReportList list =  this.getControl("reportlistap");
        // Reads the rows the report list holds after the query, so the grid mirrors the report's
        // own result.
        ReportListModel reportModel = (ReportListModel) list.getReportModel();
        int rowCount = reportModel.getRowCount();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("projectentry");
        // Clearing first makes each query replace the grid's rows instead of appending to them.
        entryentity.clear();
        // With no rows, the cleared grid is still pushed to the cache and the view so that rows
        // from an earlier query disappear.
        if (rowCount==0){
            getModel().updateEntryCache(entryentity);
            this.getView().updateView("projectentry");
            return;
        }

        String maxsize = System.getProperty("orm.opt.in.maxsize");
        // The page size comes from the orm.opt.in.maxsize system property, and otherwise covers
        // all rows in one call; with 2500 rows and a size of 1000 the pages start at 0, 1000 and
        // 2000.
        int length = StringUtils.isEmpty(maxsize) ? rowCount : Integer.parseInt(maxsize);
        DynamicObjectCollection allProcessedData = new DynamicObjectCollection();
        int begin = 0;
        while(begin<rowCount){
            DynamicObjectCollection rowDataCol = reportModel.getRowData(begin, length);
            allProcessedData.addAll(rowDataCol);
            begin = begin + length;
        }

        for (DynamicObject rowData : allProcessedData) {
            DynamicObject entryRow = entryentity.addNew();
            // Status and number are read from the report row's project object and stored in their
            // own columns.
            entryRow.set("eproject", rowData.get("project"));
            entryRow.set("eprojectstatus", ((DynamicObject)rowData.get("project")).getDynamicObject("prostatus"));
            entryRow.set("eprojectnumber", ((DynamicObject)rowData.get("project")).getString("number"));
            entryRow.set("etotalinbudgetamt", rowData.get("totalinbudgetamt"));
            entryRow.set("etotaloutbudgetamt", rowData.get("totaloutbudgetamt"));
            entryRow.set("eexpectprofit", rowData.get("expectprofit"));
            entryRow.set("eexpectprofitratio", rowData.get("expectprofitratio"));
            entryRow.set("eoutbudgetusedamt", rowData.get("outbudgetusedamt"));
            entryRow.set("eoutbudgetremainamt", rowData.get("outbudgetremainamt"));
            entryRow.set("eoutbudgetremainratio", rowData.get("outbudgetremainratio"));

            // Loads the currency record from the cache by the reportcurrency id that
            // processRowData set.
            entryRow.set("entrycurrency", BusinessDataServiceHelper.loadSingleFromCache(rowData.get("reportcurrency"), "bd_currency"));
        }
        // Both the entry cache and the view are refreshed so the model and the client show the
        // rebuilt rows.
        getModel().updateEntryCache(entryentity);
        this.getView().updateView("projectentry");
    }
}
