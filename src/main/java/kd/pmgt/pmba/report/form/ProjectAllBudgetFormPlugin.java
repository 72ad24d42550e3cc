/*
 * Fills a project budget tracking report and turns its hyperlink cells into navigation to related
 * bills and lists. When the report is set up, the plugin subscribes to clicks on the
 * "reportlistap" grid. Before each query it passes the app id and form id to the query side. For
 * each page of rows it loads total budget control records for the rows' projects in two parallel
 * queries, one for type IN and one for type OUT, and copies amounts and derived remainders into
 * the rows. A click on a cell opens the kanban, the approval bill, a budget list or the execution
 * list for that row's project.
 */
package kd.pmgt.pmba.report.form;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.report.base.AbstractPmbaReportFormPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.thread.PmgtThreadPools;

/**
 * @decription 项目全过程预算信息追踪表报表插件
 */
public class ProjectAllBudgetFormPlugin extends AbstractPmbaReportFormPlugin implements HyperLinkClickListener {
    /**
     * Records failures of the parallel budget loads in processRowData, next to the message the
     * user sees.
     */
    private static final Log logger = LogFactory.getLog(ProjectAllBudgetFormPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same grid key is read back in hyperLinkClick, so both methods must keep using this
        // control id.
        ReportList entryEntity = this.getControl("reportlistap");
        entryEntity.addHyperClickListener(this);
    }
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Sized for its two entries. The cast below assumes the view behind this plugin is a
        // report view.
        Map<String, Object> customParam = new HashMap<>(2);
        customParam.put("appid", this.getView().getFormShowParameter().getAppId());
        customParam.put("formid", ((ReportView) this.getView()).getFormId());
        queryParam.setCustomParam(customParam);
    }
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK,rowData,queryParam);
        // Collects the distinct project keys of rows that reference a project. Rows whose "pro" is
        // null are left out here and skipped again in the fill loop.
        Set<Object> proIdSet = rowData.stream().filter(dyn1 -> dyn1.getDynamicObject("pro") != null).map(dyn1 -> dyn1.getDynamicObject("pro").getPkValue())
                .collect(Collectors.toSet());
        // Loads IN-type control records for the collected projects on the project report pool and
        // groups them by project key. This lets each row find its records with one map lookup.
        CompletableFuture<Map<Object, List<DynamicObject>>> inTotalBudgetFuture = CompletableFuture.supplyAsync(
                () -> {
                    QFilter inTotalBudgetFilter = new QFilter("tbudgettype", "=", "IN");
                    inTotalBudgetFilter.and("tproject", "in", proIdSet);
                    DynamicObject[] inTotalBudgets = BusinessDataServiceHelper.load(
                            "pmas_totalbudgetctrl",
                            "proappamt,tbudgetamt,tproject,tsumbudamt,toccupyamt,tusageamt,tpreoccupyusageamt,tcurrency",
                            new QFilter[]{inTotalBudgetFilter});
                    return Arrays.stream(inTotalBudgets).collect(Collectors.groupingBy(
                            obj -> obj.getDynamicObject("tproject").getPkValue()));
                }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);
        // Same load as above but for OUT-type records. It runs at the same time as the IN load, so
        // the two queries overlap instead of running one after the other.
        CompletableFuture<Map<Object, List<DynamicObject>>> outTotalBudgetFuture = CompletableFuture.supplyAsync(
                () -> {
                    QFilter outTotalBudgetFilter = new QFilter("tbudgettype", "=", "OUT");
                    outTotalBudgetFilter.and("tproject", "in", proIdSet);
                    DynamicObject[] outTotalBudgets = BusinessDataServiceHelper.load(
                            "pmas_totalbudgetctrl",
                            "proappamt,tbudgetamt,tproject,tsumbudamt,toccupyamt,tusageamt,tpreoccupyusageamt,tcurrency",
                            new QFilter[]{outTotalBudgetFilter});
                    return Arrays.stream(outTotalBudgets).collect(Collectors.groupingBy(
                            obj -> obj.getDynamicObject("tproject").getPkValue()));
                }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);
        // Both maps start as null, so the finally block can tell which results were actually
        // obtained.
        Map<Object, List<DynamicObject>> proToInTotalBudgetMap = null;
        Map<Object, List<DynamicObject>> proToOutTotalBudgetMap = null;
        try {
            // The IN result is awaited first. If it fails, the catch runs before the OUT result is
            // read, and that map stays empty even if its load succeeded.
            proToInTotalBudgetMap = inTotalBudgetFuture.get();
            proToOutTotalBudgetMap = outTotalBudgetFuture.get();
        } catch (InterruptedException e) {
            logger.error("ProjectAllBudgetFormPlugin.InterruptedException", e);
            this.getView().showMessage(ResManager.loadKDString("查询数据时中断，请联系管理员查看日志报错信息。",
                "ProjectAllBudgetFormPlugin_0", "pmgt-pmba-report"));
        } catch (ExecutionException e) {
            logger.error("ProjectAllBudgetFormPlugin.getMapError-ExecutionException", e);
            this.getView().showMessage(ResManager.loadKDString("获取数据时报异常，请联系管理员查看日志报错信息。",
                "ProjectAllBudgetFormPlugin_1", "pmgt-pmba-report"));
        } finally {
            // Missing results become empty maps, so the loop below needs no null checks. After a
            // failure the user gets the message and the rows simply keep no budget figures.
            proToInTotalBudgetMap = proToInTotalBudgetMap == null ? new HashMap<>(0) : proToInTotalBudgetMap;
            proToOutTotalBudgetMap = proToOutTotalBudgetMap == null ? new HashMap<>(0) : proToOutTotalBudgetMap;
        }
        for (DynamicObject dyn : rowData) {
            DynamicObject pro = dyn.getDynamicObject("pro");
            if (pro != null) {
                Object proPkValue = pro.getPkValue();
                List<DynamicObject> inTotalBudgetList = proToInTotalBudgetMap.get(proPkValue);
                if (inTotalBudgetList != null && !inTotalBudgetList.isEmpty()) {
                    // Only the first record of a project's group is used. Any further IN records
                    // for the same project are ignored.
                    DynamicObject inTotalBudget = inTotalBudgetList.get(0);
                    dyn.set("inbudgetamt", inTotalBudget.getBigDecimal("tbudgetamt"));
                    // The currency is set from the IN record here and is overwritten by the OUT
                    // record's currency when that project also has an OUT record.
                    dyn.set("currency", inTotalBudget.getDynamicObject("tcurrency"));
                }
                List<DynamicObject> outTotalBudgetList = proToOutTotalBudgetMap.get(proPkValue);
                if (outTotalBudgetList != null && !outTotalBudgetList.isEmpty()) {
                    DynamicObject outTotalBudget = outTotalBudgetList.get(0);
                    dyn.set("outbudgetamt", outTotalBudget.getBigDecimal("tbudgetamt"));
                    dyn.set("sumbudamt", outTotalBudget.getBigDecimal("tsumbudamt"));
                    dyn.set("occupyamt", outTotalBudget.getBigDecimal("toccupyamt"));
                    dyn.set("usageamt", outTotalBudget.getBigDecimal("tusageamt"));
                    // Remaining occupiable amount is budget minus occupied minus pre-occupied
                    // usage. For example, 1000 - 300 - 50 gives 650.
                    dyn.set("resoccupyamt", outTotalBudget.getBigDecimal("tbudgetamt")
                        .subtract(outTotalBudget.getBigDecimal("toccupyamt")).subtract(outTotalBudget.getBigDecimal("tpreoccupyusageamt")));
                    // Remaining usable amount is budget minus used minus pre-occupied usage. For
                    // example, 1000 - 200 - 50 gives 750.
                    dyn.set("resusageamt", outTotalBudget.getBigDecimal("tbudgetamt")
                        .subtract(outTotalBudget.getBigDecimal("tusageamt")).subtract(outTotalBudget.getBigDecimal("tpreoccupyusageamt")));
                    dyn.set("currency", outTotalBudget.getDynamicObject("tcurrency"));
                }
                // Every row with a project gets the link text, even when no budget records were
                // found, so its "toquery" cell is always clickable.
                dyn.set("toquery", ResManager.loadKDString("联查>>","ProjectAllBudgetFormPlugin_2","pmgt-pmba-report"));
            }
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        int rowIndex = args.getRowIndex();
        ReportList list = this.getControl("reportlistap");
        ReportListModel reportModel = (ReportListModel) list.getReportModel();
        // The row is taken from the report model by the clicked index. A missing row ends the
        // handler without any message.
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        if (rowData == null) {
            return;
        }
        DynamicObject entryProApp = rowData.getDynamicObject("pro");
        if (entryProApp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("项目数据为空，请检查项目立项对应的项目数据。",
                "ProjectAllBudgetFormPlugin_3", "pmgt-pmba-report"));
            return;
        }
        // The approval bill of the row's project is loaded before the switch. The kanban branch,
        // the approval branch and the three fallback branches below all read it.
        DynamicObject proAppObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{new QFilter("pro", "=", entryProApp.getPkValue())});
        Object proPkValue = entryProApp.getPkValue();
        // Each case handles one hyperlink field. A click on any other field does nothing.
        switch (fieldName) {
            case "projectname":
                // 项目看板
                Map<Object, Object> customMap = new HashMap<Object, Object>();
                // The kanban form receives the approval's key under "proAppId" as a custom
                // parameter, not the project key.
                customMap.put("proAppId", proAppObj.getPkValue());
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", customMap);
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            case "projcetbugamt":
                //项目立项
                Map<String, Object> map1 = new HashMap<String, Object>();
                map1.put("formId", "pmas_pro_approval");//单据标识
                // The key is passed as a string, and the bill opens read-only in a new main tab.
                map1.put("pkId", proAppObj.getPkValue().toString());//单据主键
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map1);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);//表单状态改为查看
                this.getView().showForm(showParameter);
                break;
            case "inbudgetamt":
                //项目内预算
                QFilter qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                qFilter.and("sourcetype", "=", "IN");
                qFilter.and("project", "=", proPkValue);
                DynamicObject[] inBudgets = BusinessDataServiceHelper.load("pmas_inbudget", "totalamount", new QFilter[]{qFilter});
                if (inBudgets != null && inBudgets.length > 0) {
                    this.hyperlinkSearch("pmas_inbudget", inBudgets);
                } else {
                    this.hyperlinkSearch("pmas_pro_approval", new DynamicObject[]{proAppObj});
                }
                break;
            case "outbudgetamt":
                //项目外预算-总预算
                qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                // Same pattern as above for total budgets, using the TOTAL source type value and
                // falling back to the approval bill.
                qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());
                qFilter.and("project", "=", proPkValue);
                DynamicObject[] outBudgets = BusinessDataServiceHelper.load("pmas_totalbudget", "totalamount", new QFilter[]{qFilter});
                if (outBudgets != null && outBudgets.length > 0) {
                    this.hyperlinkSearch("pmas_totalbudget", outBudgets);
                } else {
                    this.hyperlinkSearch("pmas_pro_approval", new DynamicObject[]{proAppObj});
                }
                break;
            case "sumbudamt":
                // 项目外预算
                qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                // Same pattern for outside budgets, using the OUT source type value and falling
                // back to the approval bill.
                qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                qFilter.and("project", "=", proPkValue);
                DynamicObject[] outYearBudgets = BusinessDataServiceHelper.load("pmas_outbudget", "totalamount", new QFilter[]{qFilter});
                if (outYearBudgets != null && outYearBudgets.length > 0) {
                    this.hyperlinkSearch("pmas_outbudget", outYearBudgets);
                } else {
                    this.hyperlinkSearch("pmas_pro_approval", new DynamicObject[]{proAppObj});
                }
                break;
            case "toquery":
                //联查跳转 预算执行情况列表
                ListShowParameter showListForm = new ListShowParameter();
                // The execution list receives the project key as the custom parameter "projectId"
                // rather than a set of linked keys.
                showListForm.setBillFormId("pmas_projectbudgetperform");
                showListForm.setCustomParam("projectId", proPkValue);
                showListForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showListForm);
                break;
        }
    }
    /**
     * 为了联查多个时给linkpkids进行赋值
     */
    protected void hyperlinkSearch(String formId, DynamicObject[] list) {
        // An empty or null array opens nothing. Otherwise each record's key becomes one link
        // entry, so the list opened for formId shows exactly those records.
        if (list == null || list.length <= 0)return;
        LinkQueryPkIdCollection xCollection = new LinkQueryPkIdCollection();
        for (DynamicObject sa : list) {
            xCollection.add(new LinkQueryPkId(sa.getPkValue()));
        }
        ListShowParameter showListForm = new ListShowParameter();
        showListForm.setBillFormId(formId);
        showListForm.setLinkQueryPkIdCollection(xCollection);
        showListForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showListForm);
    }
}
