/*
 * Backs a yearly project budget report: it adds year choices to the filter panel, fills each
 * report row with that year's budget totals, and opens related forms when a hyperlink cell is
 * clicked. The chosen year is shared through the page cache under PAGECACHE_YEAR.
 * afterCreateNewData seeds it from the incoming query, filterContainerSearchClick overwrites it on
 * each search, and processRowData, getTimeQFilter and hyperLinkClick read it back. Wherever the
 * cache is empty, the current calendar year is used. Row filling runs two synchronous loads and
 * then one asynchronous load on the report thread pool, and waits for the asynchronous load before
 * any row is touched.
 */
package kd.pmgt.pmba.report.form;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.report.base.AbstractPmbaReportFormPlugin;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.thread.PmgtThreadPools;

import org.jetbrains.annotations.NotNull;

public class ProjectYearBudgetAllFormPlugin extends AbstractPmbaReportFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(ProjectYearBudgetAllFormPlugin.class);
    /**
     * Page-cache key holding the selected year as a string; every reader falls back to the current
     * year when it is absent.
     */
    private static final String PAGECACHE_YEAR = "pagecache_year";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds the cached year from the "yearfilter" custom param when the report is opened with
        // one; a null value removes any earlier year, so readers fall back to the current year.
        ReportQueryParam queryParam = this.getView().getQueryParam();
        if (queryParam != null) {
            Object year = queryParam.getCustomParam().get("yearfilter");
            this.getView().getPageCache().put(PAGECACHE_YEAR, year != null ? String.valueOf(year) : null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the hyperlink listener of the report grid, so that cell clicks
        // reach hyperLinkClick.
        super.registerListener(e);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = contInitEvent.getSchemeFilterColumns();
        // 设置年份字段默认值为当前年
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (StringUtils.equals(commonFilterColumn.getFieldName(), "yearfilter")) {
                // The six items run from the current year down to five years back, and the first
                // one is the current year.
                List<ComboItem> combos = getYearComboItems();
                ((CommonFilterColumn) commonFilterColumn).setComboItems(combos);
                String yearCache = this.getView().getPageCache().get(PAGECACHE_YEAR);
                String defaultYear = String.valueOf(LocalDate.now().getYear());
                String year = Optional.ofNullable(yearCache).orElse(defaultYear);
                // A cached year outside the six offered items stops the panel with an error
                // instead of showing a default the combo cannot hold; with current year Y, a
                // cached Y-6 throws.
                if (combos.stream().map(ComboItem::getValue).noneMatch(it -> StringUtils.equals(it, year))) {
                    throw new KDBizException(ResManager.loadKDString("只支持当前年度及前五年的投资项目完成情况明细查询。",
                            "ProjectYearBudgetAllFormPlugin_0", "pmgt-pmba-report"));
                }
                String defValue = combos.get(0).getValue();
                if (StringUtils.isNotEmpty(year)) {
                    defValue = year;
                }
                commonFilterColumn.setDefaultValue(defValue);
            }
        }
        // Scheme filter columns only get the same six year items, not a default value.
        for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
            if (StringUtils.equals(schemeFilterColumn.getFieldName(), "yearfilter")) {
                List<ComboItem> combos = getYearComboItems();
                ((SchemeFilterColumn) schemeFilterColumn).setComboItems(combos);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Only a non-empty year replaces the cache, so clearing the filter keeps the last searched
        // year for row filling and hyperlinks.
        String queryYear =(String) args.getFilterValue("yearfilter");
        if (StringUtils.isNotEmpty(queryYear)){
            this.getView().getPageCache().put(PAGECACHE_YEAR, queryYear);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Replaces the whole custom param map with just appid and formid, so a yearfilter read in
        // afterCreateNewData survives only through the page cache.
        Map<String, Object> customParam = new HashMap<>(2);
        customParam.put("appid", this.getView().getFormShowParameter().getAppId());
        customParam.put("formid", ((ReportView) this.getView()).getFormId());
        queryParam.setCustomParam(customParam);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // The year is resolved before the empty-row check; the cache must hold digits, or parseInt
        // throws.
        String yearCache = this.getView().getPageCache().get(PAGECACHE_YEAR);
        String defaultYear = String.valueOf(LocalDate.now().getYear());
        String year = Optional.ofNullable(yearCache).orElse(defaultYear);
        int queryYear = Integer.parseInt(year);
        if (rowData.isEmpty()) {
            return;
        }
        // Rows without a project are left out of every lookup here and are also skipped in the
        // fill loop below.
        Set<Object> proIdSet = rowData.stream()
                .filter(dyn -> dyn.getDynamicObject("project") != null)
                .map(dyn -> dyn.getDynamicObject("project").getPkValue())
                .collect(Collectors.toSet());
        // 查询项目立项，项目预算
        DynamicObject[] proAppObjs = BusinessDataServiceHelper.load("pmas_pro_approval", "id,probudgetctrl,outamount,"
                        + "inamount,proproposal,bugproname,pro",
                new QFilter[]{new QFilter("pro", "in", proIdSet)});
        // Approvals are keyed by their own id, so rows are matched through their "approvalid"
        // field and not through the project.
        Map<Object, List<DynamicObject>> proAppIdToAppObjMap = Arrays.stream(proAppObjs).collect(Collectors
                .groupingBy(obj -> obj.get("id")));
        // 查询项目预算表
        QFilter qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
        qFilter.and("project", "in", proIdSet);
        QFilter sourceTypeQFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // Valid outbound budgets of the row projects whose "year" date falls in the selected year;
        // only the projects they point to go on to the budget-pool lookup.
        QFilter timeFilters = getTimeQFilter("year");
        DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_outbudget", "id,project",
                new QFilter[]{qFilter, sourceTypeQFilter, timeFilters});
        if (budgets == null) {
            return;
        }
        // 项目查询到项目预算ID集合
        Set<Object> budgetProIdSet = Arrays.stream(budgets).map(obj -> obj.getDynamicObject("project").getPkValue())
                .collect(Collectors.toSet());

        // 预算池集合
        CompletableFuture<Map<Object, List<DynamicObject>>> budgetCtrlFuture = CompletableFuture.supplyAsync(() -> {

            // Collects budgeted projects that have no control record for the year; their figures
            // come from pmas_projectbudget instead.
            Set<Object> noCtrlProIdSet = new HashSet<>(10);

            // Budget-pool records are narrowed to the budgeted projects, the selected year on
            // "yyear", and the outbound budget type.
            QFilter outBudgetFinalFilter = new QFilter("yproject", "in", budgetProIdSet);
            outBudgetFinalFilter
                    .and(getTimeQFilter("yyear"))
                    .and(new QFilter("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue()));
            DynamicObject[] outBudgets = BusinessDataServiceHelper.load("pmas_ybudgetctrl", "ybudgetamt,yusageamt,yproject", new QFilter[]{outBudgetFinalFilter});
            // Without any control record every project falls back to the pmas_projectbudget
            // query below.
            if (outBudgets == null) {
                return new HashMap<>(10);
            }
            // 预算项目组织关系
            Map<Object, List<DynamicObject>> outBudgetMap = Arrays.stream(outBudgets)
                    .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("yproject").getPkValue()));
            for (Object proId : budgetProIdSet) {
                if (!outBudgetMap.containsKey(proId)) {
                    noCtrlProIdSet.add(proId);
                }
            }
            // 补偿查询没有投资预算池的项目预算
            if (noCtrlProIdSet.size() > 0) {
                QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                QFilter proFilter = new QFilter("project", "in", noCtrlProIdSet);
                DynamicObject[] outBudgetObjs = BusinessDataServiceHelper.load("pmas_projectbudget", "budgetamount,performamt,remainamt,project", new QFilter[]{outBudgetItemFilter, proFilter});
                if (outBudgetObjs != null && outBudgetObjs.length > 0) {
                    // The fallback records are added under their project id; no key collides with
                    // a control-record key, because only projects missing from the control map
                    // were queried.
                    outBudgetMap.putAll(Arrays.stream(outBudgetObjs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue())));
                }
            }
            return outBudgetMap;

        }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);
        Map<Object, List<DynamicObject>> proBudgetCtrlMap = null;
        try {
            proBudgetCtrlMap = budgetCtrlFuture.get();
        } catch (InterruptedException | ExecutionException e) {
            // On interruption or a failed lookup, the error is logged and the user is told, and
            // rows are still filled, with zero amounts.
            logger.error("ProjectYearBudgetAllFormPlugin.InterruptedException", e);
            this.getView().showMessage(ResManager
                    .loadKDStringExt("查询数据时中断，请联系管理员查看日志报错信息。",
                            "ProjectYearBudgetAllFormPlugin_1", "pmgt-pmba-report"));
        } finally {
            // Guarantees a non-null map after a failed get(), so the loop below needs no null
            // checks.
            proBudgetCtrlMap = proBudgetCtrlMap == null ? new HashMap<>(0) : proBudgetCtrlMap;
        }

        // 汇总预算信息
        for (DynamicObject dyn : rowData) {
            DynamicObject pro = dyn.getDynamicObject("project");
            if (pro == null) {
                continue;
            }
            Object proPkValue = pro.getPkValue();
            Object proAppPkValue = dyn.get("approvalid");

            BigDecimal outBudgetAmt = BigDecimal.ZERO;
            BigDecimal budgetUseAmt = BigDecimal.ZERO;
            BigDecimal remainAmt = BigDecimal.ZERO;

            // Only rows whose approval was loaded get the three year amounts set; a loaded
            // approval with no budget data gets zeros.
            List<DynamicObject> proAppObjList = proAppIdToAppObjMap.get(proAppPkValue);
            if (proAppObjList != null && !proAppObjList.isEmpty()) {
                //预算控制
                List<DynamicObject> budgetCtrl = proBudgetCtrlMap.get(proPkValue);
                if (budgetCtrl != null && !budgetCtrl.isEmpty()) {
                    // The source table is told apart by the entity name of the first record; all
                    // records of one project come from the same table, because fallback projects
                    // were chosen for having no control record.
                    if (budgetCtrl.get(0).getDynamicObjectType().getName().equals("pmas_ybudgetctrl")) {
                        // Control records sum their budget and usage amounts; for example, records
                        // of 100/30 and 50/20 give a budget of 150, 50 used and 100 remaining.
                        outBudgetAmt =
                                budgetCtrl.stream().map(it -> (it.getBigDecimal("ybudgetamt")))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                        budgetUseAmt =
                                budgetCtrl.stream().map(it -> (it.getBigDecimal("yusageamt")))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                        remainAmt = outBudgetAmt.subtract(budgetUseAmt);
                    } else {
                        // Fallback records sum budgetamount and performamt; the remaining amount
                        // is recomputed as budget minus performed rather than read from remainamt.
                        outBudgetAmt =
                                budgetCtrl.stream().map(it -> (it.getBigDecimal("budgetamount")))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                        budgetUseAmt =
                                budgetCtrl.stream().map(it -> (it.getBigDecimal("performamt")))
                                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                        remainAmt = outBudgetAmt.subtract(budgetUseAmt);
                    }
                }
                dyn.set("yearbudgetamount", outBudgetAmt);
                dyn.set("yearusedamount", budgetUseAmt);
                dyn.set("yearuseableamount", remainAmt);
            }
            // Every row with a project is stamped with the queried year and the link caption that
            // hyperLinkClick handles as "joinsearch".
            dyn.set("yearbudget", String.valueOf(queryYear));
            dyn.set("joinsearch",
                    ResManager.loadKDString("联查>>",
                            "ProjectYearBudgetAllFormPlugin_2",
                            "pmgt-pmba-report"));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        ReportList list = this.getControl("reportlistap");

        ReportListModel reportModel = (ReportListModel) list.getReportModel();

        // The clicked row is read from the report model by its grid index, so it carries the same
        // project the row was filled with.
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        // 获取项目立项信息
        DynamicObject entryProApp = rowData.getDynamicObject("project");

        if (entryProApp == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("项目数据为空，请检查项目立项对应的项目数据。", "ProjectYearBudgetAllFormPlugin_3",
                            "pmgt-pmba-report"));
            return;
        }
        // 查询项目立项与项目相关联的项目立项对象（理论上只有一个）
        DynamicObject proAppObj = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                new QFilter[]{new QFilter("pro", "=", entryProApp.getPkValue())});

        switch (fieldName) {
            case "projectname": {
                Map<Object, Object> customMap = new HashMap<>();
                // The project board form receives the approval id as a custom param, not as a
                // primary key.
                customMap.put("proAppId", proAppObj.getPkValue());
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmba_projectkanban");
                map.put("customParams", customMap);
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                break;
            }
            case "approvalamount": {
                Map<String, Object> map = new HashMap<>();
                map.put("formId", "pmas_pro_approval");
                map.put("pkId", proAppObj.getPkValue().toString());
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Opens the approval bill itself, read-only, in a new main tab.
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
                break;
            }
            case "yearbudgetamount": {
                // Repeats the outbound-budget filter of processRowData for the clicked project
                // only, so the list shows the budgets behind the year's figures; nothing opens
                // when none match.
                QFilter qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                qFilter.and("project", "=", entryProApp.getPkValue());
                qFilter.and(getTimeQFilter("year"));
                QFilter sourceTypeQFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                DynamicObject[] budgets = BusinessDataServiceHelper.load("pmas_outbudget", "id,project",
                        new QFilter[]{qFilter, sourceTypeQFilter});
                if (budgets.length > 0) {
                    hyperlinkSearch("pmas_outbudget", budgets);
                }
                break;
            }
            case "joinsearch": {
                // Opens the per-project yearly budget report with only the project id; the year is
                // not passed.
                ReportShowParameter showParameter = new ReportShowParameter();
                Map<String, Object> customParam = new HashMap<>(3);
                customParam.put("proId", entryProApp.getPkValue());
                showParameter.setCustomParams(customParam);
                showParameter.setFormId("pmba_proyearbudgetrpt");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                break;
            }
            default:
                break;
        }
    }


    @NotNull
    private List<ComboItem> getYearComboItems() {
        int currentYear = LocalDate.now().getYear();
        // Builds items for offsets 0 to 5 from the current year; id, caption and value all hold
        // the same year string, which is what the cache and the filter compare.
        return IntStream.range(0, 6).boxed()
                .map(it -> currentYear - it)
                .map(it -> {
                    ComboItem item = new ComboItem();
                    item.setId(it.toString());
                    item.setCaption(new LocaleString(it.toString()));
                    item.setValue(it.toString());
                    return item;
                })
                .collect(Collectors.toList());
    }

    protected void hyperlinkSearch(String formId, DynamicObject[] list) {

        // Opens the bill list of formId limited to the primary keys of the given objects, in a new
        // main tab.
        ListShowParameter showListForm = new ListShowParameter();
        LinkQueryPkIdCollection xCollection = new LinkQueryPkIdCollection();
        for (DynamicObject sa : list) {
            xCollection.add(new LinkQueryPkId(sa.getPkValue()));
        }
        showListForm.setBillFormId(formId);
        showListForm.setLinkQueryPkIdCollection(xCollection);
        showListForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showListForm);
    }

    /**
     * Matches the calendar year of yearField against the cached year, or against the current year
     * when nothing is cached; callers pass "year" for pmas_outbudget and "yyear" for
     * pmas_ybudgetctrl.
     */
    protected QFilter getTimeQFilter(String yearField) {
        String yearCache = this.getView().getPageCache().get(PAGECACHE_YEAR);
        String defaultYear = String.valueOf(LocalDate.now().getYear());
        String year = Optional.ofNullable(yearCache).orElse(defaultYear);
        int queryYear = Integer.parseInt(year);
        return new QFilter("YEAR(" + yearField + ")", "=", queryYear);
    }
}
