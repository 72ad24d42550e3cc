/*
 * Runs a tree report of one project's yearly budget completion: it fills the header with approval,
 * total-budget and yearly-budget figures, and lists budget items with amounts rolled up to their
 * parents. When the filter panel is set up, the year filter is limited to the current year and the
 * five before it, and the project filter lists only projects the user may see under the chosen or
 * permitted organisations. On search, the chosen organisations and year are written to the page
 * cache. afterQuery later reads the year from that cache, together with the selected project from
 * the query filter. After the query it fills the header, groups the returned rows by parent id,
 * sums amounts bottom-up with accumulateBudgetAmounts and copies the rows into the tree entry with
 * a formatted totals footer.
 */
package kd.pmgt.pmba.report.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmba.report.base.AbstractPmbaReportFormPlugin;
import kd.pmgt.pmbs.business.helper.ProjectInitiationHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 项目年度完成情况明细表 - 查询界面插件
 */
public class ProjectYearBudgetFormPlugin extends AbstractPmbaReportFormPlugin {

    protected static final String PROJECT_FIELD_NAME = "projectfilter";
    /**
     * Page-cache key for the organisation values chosen in the filter, stored as a list's toString
     * text such as "[1, 2]" and parsed back by getOrgsByCacheString.
     */
    protected static final String ORG_ID = "orgid";
    /**
     * Page-cache key read as the fallback organisation list when ORG_ID is absent or holds "[]".
     */
    protected static final String ALL_ORG_ID = "allorgid";
    /**
     * Page-cache key under which setProjectComboItems stores the permitted project id set as text.
     */
    protected static final String ALLPROJECTID = "allprojectid";
    protected static final String ORG_FIELD_NAME = "orgfilter.id";
    /**
     * Page-cache key for the year picked on search; afterQuery and filterContainerInit fall back
     * to the current year when it is absent.
     */
    private static final String PAGECACHE_YEAR = "pagecache_year";
    private static final String TREEENTRYENTITY_ID = "treeentryentity";


    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Set after the base call so the tree flag is the last word on this event.
        event.setTreeReportList(true);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // The cached year comes from the year filter's combo values, so it is normally a
        // four-digit year that parseInt accepts.
        String yearCache = getView().getPageCache().get(PAGECACHE_YEAR);
        String defaultYear = String.valueOf(LocalDate.now().getYear());
        String year = Optional.ofNullable(yearCache).orElse(defaultYear);
        int queryYear = Integer.parseInt(year);
        Long projectPK = null;
        // 查询条件
        FilterInfo filterInfo = queryParam.getFilter();
        List<FilterItemInfo> filterItemInfoList = filterInfo.getFilterItems();
        // If several items carry projectfilter.id, the last Long value wins; a non-Long value is
        // ignored, leaving projectPK null and the header blank.
        for (FilterItemInfo item : filterItemInfoList) {
            String propName = item.getPropName();
            Object value = item.getValue();
            if ("projectfilter.id".equals(propName) && value instanceof Long) {
                projectPK = (Long) item.getValue();
            }
        }
        // 清空上次查询的项目信息
        for (String key : new String[]{"projectnum", "projectname", "budgetyear", "projectcurrency", "approvaamt",
                "approvalyearamt", "totalbudgetamt", "ybudgetamt", "yuseamt", "yuseableamount"}) {
            // Cleared first so a query with no project, or with records missing, does not keep
            // showing the previous project's figures.
            getModel().setValue(key, null);
        }
        if (projectPK != null) {
            DynamicObject approval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[]{
                    new QFilter("pro", "=", projectPK)
            });
            //项目信息
            DynamicObject pro = approval == null ? null : approval.getDynamicObject("pro");
            // Project fields and both approval amounts are only filled when an approval record
            // with a project exists for the selected id.
            if (pro != null) {
                getModel().setValue("projectnum", pro.get("number"));
                getModel().setValue("projectname", pro.get("name"));
                getModel().setValue("budgetyear", String.valueOf(queryYear));
                getModel().setValue("projectcurrency", approval.get("currencyfield"));
                getModel().setValue("approvaamt", approval.get("projcetbugamt"));
                //获取项目查询年度最新审批投资总金额
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Uses January 1 of the query year as the reference date, so year Y asks for
                    // the latest approved amount as of Y-01-01.
                    Date yearDate = simpleDateFormat.parse(queryYear + "-01-01");
                    BigDecimal approvalYearAmt = new ProjectInitiationHelper().obtainLastApprovalAmt(yearDate, pro);
                    getModel().setValue("approvalyearamt", approvalYearAmt);
                } catch (ParseException e) {
                    // The format is fixed and the input is built from an int, so this path turns
                    // any parse failure into a business error rather than a checked exception.
                    throw new KDBizException(ResManager.loadKDString("日期转换错误", "ProjectYearBudgetFormPlugin_1", "pmgt-pmba-report", new Object[0]));
                }
            }
            //总预算信息
            QFilter qFilter = new QFilter("isvalid", "=", true);
            qFilter.and(new QFilter("project", "=", projectPK));
            DynamicObject totalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget", new QFilter[]{qFilter});
            if (totalBudget != null) {
                getModel().setValue("totalbudgetamt", totalBudget.get("totalamount"));
            }
            //年度预算控制单
            QFilter proFilter = new QFilter("yproject", "=", projectPK);
            QFilter budgetTypeFilter = new QFilter("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
            QFilter timeFilter = new QFilter("YEAR(yyear)", "=", queryYear);
            // Combines project, the outside budget source type and a year match on the control's
            // date field, so one control record per project and year is expected.
            proFilter.and(timeFilter).and(budgetTypeFilter);
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", proFilter.toArray());
            if (yearBudgetCtrl != null) {
                getModel().setValue("ybudgetamt", yearBudgetCtrl.get("ybudgetamt"));
                getModel().setValue("yuseamt", yearBudgetCtrl.get("yusageamt"));
                // Available amount is budget minus usage, e.g. 100 budgeted and 30 used give 70.
                getModel().setValue("yuseableamount", yearBudgetCtrl.getBigDecimal("ybudgetamt").subtract(yearBudgetCtrl.getBigDecimal("yusageamt")));
            } else {//没有开启预算控制
                //查询外部预算科目
                QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                proFilter = new QFilter("project", "=", projectPK);
                DynamicObject[] outBudgetObj = BusinessDataServiceHelper.load("pmas_projectbudget",
                        "budgetamount,performamt,remainamt,project", new QFilter[]{outBudgetItemFilter, proFilter});
                BigDecimal budgetamount = BigDecimal.ZERO;
                BigDecimal performamt = BigDecimal.ZERO;
                // Example: lines with budget 100 and 50 and performed 20 and 10 give budget 150,
                // used 30 and available 120.
                for (DynamicObject obj : outBudgetObj) {
                    budgetamount = budgetamount.add(obj.getBigDecimal("budgetamount"));
                    performamt = performamt.add(obj.getBigDecimal("performamt"));
                }
                getModel().setValue("ybudgetamt", budgetamount);
                getModel().setValue("yuseamt", performamt);
                getModel().setValue("yuseableamount", budgetamount.subtract(performamt));
            }
        }
        //构建树形关系
        ReportList reportList = this.getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();
        // Reads every row of the finished report list so the tree and totals reflect exactly what
        // the query returned.
        DynamicObjectCollection rowData = ((ReportListModel) reportModel).getRowData(0, reportModel.getRowCount());
        Map<Long, List<DynamicObject>> idToChildrenMap = new HashMap<>();
        // Groups rows by parent id; rows whose pid is 0 become children of the virtual root 0 that
        // the roll-up starts from.
        for (DynamicObject row : rowData) {
            long pid = row.getLong("pid");
            List<DynamicObject> childrenList = idToChildrenMap.getOrDefault(pid, new ArrayList<>());
            childrenList.add(row);
            idToChildrenMap.put(pid, childrenList);
        }
        //字段预算金额
        Map<Long, BigDecimal> budgetAmountCache = new HashMap<>();
        //字段实际金额
        Map<Long, BigDecimal> usageAmountCache = new HashMap<>();
        // Budget and usage get separate maps because accumulateBudgetAmounts memoises per row id.
        // Example: row 1 under root with children 2 (40) and 3 (60) yields {2:40, 3:60, 1:100,
        // 0:100}.
        accumulateBudgetAmounts(idToChildrenMap, budgetAmountCache, null, 0L, "budgetamt");
        accumulateBudgetAmounts(idToChildrenMap, usageAmountCache, null, 0L, "usageamt");
        if (budgetAmountCache.isEmpty()) {
            return;
        }
        if (usageAmountCache.isEmpty()) {
            return;
        }
        // Key 0 holds the sum over all top-level rows and feeds the footer.
        BigDecimal budgetAmountSum = budgetAmountCache.get(0L);
        BigDecimal usageAmountSum = usageAmountCache.get(0L);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        // The entry is rebuilt from scratch on each query so old rows never linger.
        entryEntity.clear();
        for (DynamicObject row : rowData) {
            DynamicObject newEntry = entryEntity.addNew();
            // The entry keeps the report's rowid and pid so the grid can show the same hierarchy.
            newEntry.set("id", row.get("rowid"));
            newEntry.set("pid", row.getLong("pid"));
            newEntry.set("entrybudgetitem", row.getDynamicObject("budgetitem"));
            // Rolled-up values are used, so a parent row shows the sum of its descendant leaves,
            // not its own stored amount.
            newEntry.set("entrybudgetamt", budgetAmountCache.get(row.getLong("rowid")));
            newEntry.set("entryusageamt", usageAmountCache.get(row.getLong("rowid")));
            newEntry.set("entryyearuseableamt", budgetAmountCache.get(row.getLong("rowid")).subtract(usageAmountCache.get(row.getLong("rowid"))));
            newEntry.set("entryisleaf", row.getBoolean("isleaf"));
        }
        // The entry cache is refreshed before the view update so the client receives the rebuilt
        // rows.
        getModel().updateEntryCache(entryEntity);
        // 刷新视图里的treeentryentity数据
        this.getView().updateView("treeentryentity");
        // 填充表格底部行
        updateSumGridRow(budgetAmountSum, usageAmountSum);
    }

    /**
     * Writes the grand totals to the grid's floating bottom row as text formatted with the project
     * currency shown in the header; available is budget minus usage, e.g. 100 and 30 show 70.
     */
    protected void updateSumGridRow(BigDecimal budgetAmountSum, BigDecimal usageAmountSum) {
        Map<String, String> floatButtomData = new HashMap<>(1);
        DynamicObject currency = (DynamicObject) getModel().getValue("projectcurrency");
        floatButtomData.put("entrybudgetamt", CurrencyFormatUtil.getAfterFormatString(currency, budgetAmountSum));
        floatButtomData.put("entryusageamt", CurrencyFormatUtil.getAfterFormatString(currency, usageAmountSum));
        floatButtomData.put("entryyearuseableamt", CurrencyFormatUtil.getAfterFormatString(currency, budgetAmountSum.subtract(usageAmountSum)));
        EntryGrid grid = this.getControl("treeentryentity");
        grid.setFloatButtomData(floatButtomData);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // Captured from the common project column so the scheme column can reuse the same list
        // without loading permissions twice.
        List<ComboItem> projectCombos = null;
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = contInitEvent.getSchemeFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "yearfilter")) {
                //获取年度，可选择的年度是当前年份往前推5年，逆序排序
                List<ComboItem> combos = this.getYearComboItems();
                ((CommonFilterColumn) commonFilterColumn).setComboItems(combos);
                // Same year resolution as in afterQuery: the cached search year, or the current
                // year if nothing was cached.
                String yearCache = getView().getPageCache().get(PAGECACHE_YEAR);
                String defaultYear = String.valueOf(LocalDate.now().getYear());
                String year = Optional.ofNullable(yearCache).orElse(defaultYear);
                // 默认显示的年度是当前年度、校验年度是否当前年度及前五年
                if (combos.stream().map(ComboItem::getValue).noneMatch(comboValue -> StringUtils.equals(comboValue, year))) {
                    // Raised when the cached year has fallen outside the six-year window built by
                    // getYearComboItems.
                    throw new KDBizException(ResManager.loadKDString("只支持当前年度及前五年的投资项目完成情况明细查询。", "ProjectYearBudgetFormPlugin_0", "pmgt-pmba-report", new Object[0]));
                }
                String defValue = combos.get(0).getValue();
                if (StringUtils.isNotEmpty(year)) {
                    defValue = year;
                }
                // Because the resolved year is never empty, the default ends up as that year.
                commonFilterColumn.setDefaultValue(defValue);
                continue;
            }
            if (StringUtils.equals(PROJECT_FIELD_NAME, fieldName)) {
                CommonFilterColumn projectFilterColumn = (CommonFilterColumn) commonFilterColumn;
                // Fills the project combos and default value and also caches the permitted ids.
                projectCombos = setProjectComboItems(projectFilterColumn);
            }
        }

        // Scheme columns receive a fresh year list and the project list only when a common project
        // column was found above.
        for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
            if (StringUtils.equals(schemeFilterColumn.getFieldName(), "yearfilter")) {
                List<ComboItem> combos = getYearComboItems();
                ((SchemeFilterColumn) schemeFilterColumn).setComboItems(combos);
            } else if (StringUtils.equals(PROJECT_FIELD_NAME, schemeFilterColumn.getFieldName())) {
                if (projectCombos != null) {
                    ((SchemeFilterColumn) schemeFilterColumn).setComboItems(projectCombos);
                }
            }
        }
    }

    protected List<ComboItem> setProjectComboItems(CommonFilterColumn projectFilterColumn) {
        // Loads the projects this user may see under the cached or permitted organisations, then
        // builds combos for those ids from the project base data.
        Set<Long> projectIds = loadProjectPerm();
        QFilter qFilter = new QFilter("id", "in", projectIds);
        List<ComboItem> projectComboItems = BuildCommonFilterList.buildComboItem("bd_project", qFilter);
        projectFilterColumn.setComboItems(projectComboItems);
        // Stored as the set's toString text, e.g. "[1, 2]".
        getPageCache().put(ALLPROJECTID, projectIds.toString());
        // 如果是从项目入口按钮跳转过来的
        ReportShowParameter parameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Object proId = parameter.getCustomParam("proId");
        if (!StringUtils.isBlank(proId)) {
            // A proId custom parameter must be a Long here, otherwise the cast fails.
            String projectPKStr = ((Long) proId).toString();
            projectFilterColumn.setDefaultValue(projectPKStr);
        } else {
            // Without a proId the first permitted project becomes the default; with no permitted
            // project the filter starts empty.
            if (!projectComboItems.isEmpty()) {
                String projectPKStr = projectComboItems.get(0).getValue();
                projectFilterColumn.setDefaultValue(projectPKStr);
            } else {
                projectFilterColumn.setDefaultValue(null);
            }
        }
        return projectComboItems;
    }

    /**
     * 加载当前用户在报表中具有权限的项目
     */
    protected Set<Long> loadProjectPerm() {
        // Form and app ids identify this report when checking the user's report-query permission.
        String billFormId = getView().getFormShowParameter().getFormId();
        String appId = getView().getFormShowParameter().getAppId();
        String orgIds = getPageCache().get(ORG_ID);
        List<Long> orgIdList = getOrgsByCacheString(orgIds);
        Set<Long> projectIds;
        // No cached organisation selection (null, blank or "[]") means using every organisation
        // where the user holds report-query permission, and also loading team projects outside
        // those organisations.
        if (StringUtils.isBlank(orgIds) || StringUtils.equals("[]", orgIds)) {
            // 对应的权限的组织为空，查询用户操作权限对应的业务单元
            List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(), appId, billFormId, "reportquery");
            projectIds = loadHasPermProjectList(permOrgList, true);
        } else {
            // 查询对应权限的项目
            projectIds = loadHasPermProjectList(orgIdList, false);
        }
        return projectIds;
    }

    public static Set<Long> loadHasPermProjectList(List<Long> orgList, boolean isLoadNoPermOrgTeamPro) {
        // Only audited, enabled projects are candidates.
        QFilter filter = getProjectQFilter();
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        //需要加载所属组织下项目团队权限
        Set<Long> projectTeamProList = ProjectTeamPermissionHelper.loadHasPermProjects(filter, isTeamPerm, isLoadNoPermOrgTeamPro, RequestContext.get().getCurrUserId(), orgList, "pmba", "pmba_proyearbudgetrpt");
        Set<Long> otherCloudProjectIdList = ProjectF7FilterHelper.getOtherCloudProjectIdList(orgList);
        // Projects from other clouds under the same organisations are merged in; the set keeps
        // each id once.
        projectTeamProList.addAll(otherCloudProjectIdList);
        return projectTeamProList;
    }

    public static QFilter getProjectQFilter() {
        // Builds the audited-and-enabled condition shared with the team-permission lookup.
        QFilter filter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        filter.and("enable", "=", EnableEnum.ENABLE.getValue());
        return filter;
    }

    protected List<Long> getOrgsByCacheString(String orgIds) {
        // Parses list text such as "[\"10\", \"20\"]": quotes are stripped, the brackets cut off,
        // and each comma part trimmed and parsed, giving 10 and 20.
        String allOrgs = getPageCache().get(ALL_ORG_ID);
        if (orgIds == null) {
            // A missing selection falls back to the cached all-organisation list, or to an empty
            // string that yields an empty list.
            orgIds = allOrgs == null ? "" : allOrgs;
        }
        if (orgIds.contains("\"")) {
            orgIds = orgIds.replace("\"", "");
        }
        List<Long> orgList = new ArrayList<>();
        if (StringUtils.equals("[]", orgIds) && allOrgs != null) {
            orgIds = getPageCache().get(ALL_ORG_ID);
        }
        // Length above 2 skips both "" and "[]"; any non-numeric element throws
        // NumberFormatException.
        if (orgIds != null && orgIds.length() > 2) {
            String substring = orgIds.substring(1, orgIds.length() - 1);
            String[] orgs = substring.split(",");
            for (String org : orgs) {
                orgList.add(Long.valueOf(org.trim()));
            }
        }
        return orgList;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Organisations are cached before the project column is rebuilt, so its combos follow the
        // new organisation selection.
        putOrgValuesInCache(args);
        rebuildProjectFilterColumn();
        String queryYear = (String) args.getFilterValue("yearfilter");
        if (StringUtils.isNotEmpty(queryYear)) {
            // Only a non-empty year replaces the cached one; afterQuery reads this value for the
            // query year.
            this.getView().getPageCache().put(PAGECACHE_YEAR, queryYear);
        }
    }

    protected void putOrgValuesInCache(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only the customfilter group is scanned; if it is missing, the previously cached
        // organisations stay in place.
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        for (int i = 0; i < customFiterList.size(); i++) {
            Map<String, List<Object>> customFiter = customFiterList.get(i);
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames != null && !fieldNames.isEmpty()) {
                // The first entry on the organisation field with a non-empty value is cached, and
                // the scan stops there.
                if (StringUtils.equals(ORG_FIELD_NAME, (String) fieldNames.get(0))) {
                    List<Object> orgIds = customFiter.get("Value");
                    if (orgIds != null && !orgIds.isEmpty()) {
                        getPageCache().put(ORG_ID, orgIds.toString());
                        return;
                    }
                }
            }
        }
    }

    protected void rebuildProjectFilterColumn() {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Expects the filter container's first item to be a grid view whose items are all common
        // filter columns, since each one is cast without a check.
        FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(0);
        List<Control> items = filterGridView.getItems();
        for (Control item : items) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) item;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "projectfilter")) {
                setProjectComboItems(commonFilterColumn);
            }
        }
    }

    @NotNull
    private List<ComboItem> getYearComboItems() {
        // The current year Y gives six items in descending order: Y, Y-1, ..., Y-5, each using the
        // year text as id, caption and value.
        int currentYear = LocalDate.now().getYear();
        //获取年度，可选择的年度是当前年份往前推5年，逆序排序
        return IntStream.range(0, 6)
                .boxed() // 将IntStream转换为Stream<Integer>
                .map(offset -> currentYear - offset) // 生成当前年份往前推5年的年份
                .map(year -> {
                    ComboItem item = new ComboItem();
                    item.setId(year.toString());
                    item.setCaption(new LocaleString(year.toString()));
                    item.setValue(year.toString());
                    return item;
                })
                .collect(Collectors.toList()); // 将结果收集到List<ComboItem>中
    }

    /**
     * 递归记算树形结构
     */
    public static BigDecimal accumulateBudgetAmounts(Map<Long, List<DynamicObject>> idToChildrenMap, Map<Long, BigDecimal> resultMap, DynamicObject currNode, Long currID, String amountField) {
        // Children are looked up by the current id; the root 0 has no row of its own, so its node
        // argument is null. The pid links are expected to form a tree, since a cycle would recurse
        // without end.
        List<DynamicObject> childrentList = idToChildrenMap.get(currID);//当前节点的所有子节点
        //当前节点为非根的叶子节点
        if (currID != 0L && (childrentList == null || childrentList.size() == 0)) {
            //递归出口到达树的最底层
            return currNode != null ? currNode.getBigDecimal(amountField) : BigDecimal.ZERO;
        }
        // resultMap doubles as a memo, so an id already summed returns its cached total without
        // walking its subtree again.
        if (resultMap.containsKey(currID)) {
            return resultMap.get(currID);
        }

        BigDecimal sum = BigDecimal.ZERO;
        // Each child's result is stored under its rowid so callers can look up every row's
        // rolled-up amount later.
        if (childrentList != null) {
            for (DynamicObject child : childrentList) {
                Long childId = child.getLong("rowid");
                BigDecimal mt = accumulateBudgetAmounts(idToChildrenMap, resultMap, child, childId, amountField);
                sum = sum.add(mt);
                resultMap.put(childId, mt);
            }
        }
        // The root always gets an entry, even with no rows, where its sum is zero.
        resultMap.put(currID, sum);
        return sum;
    }

}
