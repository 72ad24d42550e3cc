/*
 * Builds a yearly investment-progress detail report. Filter setup fixes the query year, the query
 * adds fields to each returned row, and afterQuery copies the finished rows into the
 * "projectentity" entry grid. The page cache carries state between callbacks: the year (from the
 * caller's custom parameters or the filter search), the amount unit (from the caller or a toolbar
 * unit button) and a flag that decides whether processRowData changes rows. afterQuery sets that
 * flag to "false", reads every row from the report model, then sets it to "true", so rows are
 * changed only while it is "false". For those rows, processRowData batch-loads approval, fund
 * source, annual plan, adjustment and administrative division records, then fills dates, region,
 * plan membership, funding amounts and rates, and three amounts from InvestCompleteAmountService,
 * before dividing the amounts by the chosen unit.
 */
package kd.pmgt.pmba.report.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmas.BtnDataUnitEnum;
import kd.pmgt.pmbs.common.enums.pmas.CapitalTypeEnum;
import kd.pmgt.pmbs.common.utils.report.ReportHelper;
import kd.pmgt.pmbs.report.AbstractPmbsReportFormPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * Report form plugin whose itemClick handles the toolbar's data unit buttons as well as the usual
 * report callbacks.
 */
public class InvestProgressDetailFormPlugin
        extends AbstractPmbsReportFormPlugin implements RowClickEventListener {
    /**
     * Used only to log an administrative division whose province-level record is not found in the
     * loaded list.
     */
    private static final Log logger = LogFactory.getLog(InvestProgressDetailFormPlugin.class);
    /**
     * Page-cache key for the flag read by processRowData: only a stored value other than "true"
     * lets rows be changed, and a missing key leaves them as they are.
     */
    public static final String PROCESS_DATA = "processData";
    /**
     * Serves both as the custom-parameter key for the caller's data unit and as the control key
     * passed to ReportHelper.refreshBtnUnitStyle.
     */
    private static final String BTN_DATAUNIT = "dataunit";
    private static final String TOOL_BAR = "toolbarap";
    /**
     * Page-cache key for the divisor convertDataUnit applies, stored as the decimal string of
     * BtnDataUnitEnum.getUnit().
     */
    private static final String PAGECACHE_DATA_UNIT = "pagecache_dataunit";

    /**
     * Page-cache key for the query year as a string; when it is absent, filterContainerInit and
     * processRowData fall back to the current year.
     */
    private final static String PAGECACHE_YEAR = "pagecache_year";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具栏点击事件
        Toolbar toolbar = this.getControl(TOOL_BAR);
        // Registers this plugin as the toolbar's item click listener so that itemClick receives
        // the unit button clicks.
        toolbar.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ReportQueryParam queryParam = this.getView().getQueryParam();
        // The caller's "year" custom parameter is cached so that the year filter defaults to it
        // and processRowData uses it before any search is made.
        Object year = queryParam.getCustomParam().get("year");
        if (null != year) {
            this.getView().getPageCache().put(PAGECACHE_YEAR, String.valueOf(year));
        }
        // The caller's data unit, if any, is the one shown; otherwise BTN_UNIT4.
        Object dataUnit = queryParam.getCustomParam().get(BTN_DATAUNIT);
        ReportHelper.refreshBtnUnitStyle(null != dataUnit ? BtnDataUnitEnum.getEnumByValue(dataUnit.toString()) : BtnDataUnitEnum.BTN_UNIT4, this.getView(), BTN_DATAUNIT);
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);

        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = contInitEvent.getSchemeFilterColumns();

        // The "qyear" common filter gets six year choices and a default; a year that is not among
        // them stops form setup with a business exception.
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (StringUtils.equals(commonFilterColumn.getFieldName(), "qyear")) {
                List<ComboItem> combos = getYearComboItems();
                ((CommonFilterColumn) commonFilterColumn).setComboItems(combos);

                String yearCache = this.getView().getPageCache().get(PAGECACHE_YEAR);
                String defaultYear = String.valueOf(LocalDate.now().getYear());
                // A cached year wins over the current year; e.g. with nothing cached in year N,
                // the year used is N.
                String year = Optional.ofNullable(yearCache).orElse(defaultYear);

                // Because the current year is always the first combo item, this check fails only
                // for a cached year later than the current year or more than five years back, e.g.
                // a caller passing N-6 in year N.
                if (combos.stream().map(ComboItem::getValue).noneMatch(it -> StringUtils.equals(it, year))) {
                    throw new KDBizException(ResManager.loadKDString("仅支持当前年度及前五年的投资项目完成情况明细查询。", "InvestProgressDetailFormPlugin_2", "pmgt-pmba-report", new Object[0]));
                }

                // defValue starts as the newest year but is replaced whenever year is non-empty,
                // and an empty year has already failed the check above, so the default is in
                // effect the resolved year.
                String defValue = combos.get(0).getValue();
                if (StringUtils.isNotEmpty(year)) {
                    defValue = year;
                }
                commonFilterColumn.setDefaultValue(defValue);
            }
        }

        // Scheme filter columns for "qyear" get the same six choices but no default and no
        // validation.
        for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
            if (StringUtils.equals(schemeFilterColumn.getFieldName(), "qyear")) {
                List<ComboItem> combos = getYearComboItems();
                ((SchemeFilterColumn) schemeFilterColumn).setComboItems(combos);
            }
        }
    }


    @NotNull
    private List<ComboItem> getYearComboItems() {
        int currentYear = LocalDate.now().getYear();
        // Counts back from the current year: in year N the items are N, N-1, ..., N-5, newest
        // first, with id, caption and value all holding the same year string.
        return IntStream.range(0, 6)
                .boxed()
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


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The chosen year is cached only when it is non-empty, so clearing the filter keeps the
        // previous year for processRowData.
        String queryYear = (String) args.getFilterValue("qyear");
        if (StringUtils.isNotEmpty(queryYear)) {
            this.getView().getPageCache().put(PAGECACHE_YEAR, queryYear);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        Map<String, Object> customParam = queryParam.getCustomParam();
        // appid and formid are added on every query, and the map is set back on the parameter so
        // the query carries them.
        customParam.put("appid", "pmba");
        customParam.put("formid", ((ReportView) this.getView()).getFormId());
        queryParam.setCustomParam(customParam);

        Object dataUnit = customParam.get(BTN_DATAUNIT);
        // This is set only when the query carries a data unit. The cache then holds the unit that
        // convertDataUnit divides by. The caller's unit is taken once, so that a unit button
        // chosen later is not put back by the next query.
        if (null != dataUnit) {
            this.getView().getPageCache().put(PAGECACHE_DATA_UNIT,
                    String.valueOf(BtnDataUnitEnum.getEnumByValue(dataUnit.toString()).getUnit()));
            customParam.remove(BTN_DATAUNIT);
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // Rows are changed only while afterQuery's flag is "false". On other reads (flag "true",
        // or before the first afterQuery when the key is missing) the rows pass through untouched,
        // so convertDataUnit is not applied to them.
        String processData = this.getPageCache().get(PROCESS_DATA);
        if (null != processData && !StringUtils.equals(processData, "true")) {
            if (rowData.isEmpty()) {
                return;
            }

            // 设置营业单位中各行号从1开始
            Map<Long, List<DynamicObject>> groupByOrg = rowData.stream()
                    .collect(Collectors.groupingBy(it -> it.getDynamicObject("bizorg").getLong("id")));
            // Numbering follows each organization's rows in their order within rowData and
            // restarts at 1 for each bizorg id; e.g. rows for orgs A, B, A get sequence 1, 1, 2.
            // The value is stored as a string.
            for (Map.Entry<Long, List<DynamicObject>> entry : groupByOrg.entrySet()) {
                List<DynamicObject> sameOrgRowData = entry.getValue();
                for (int i = 0; i < sameOrgRowData.size(); i++) {
                    sameOrgRowData.get(i).set("sequence", String.valueOf(i + 1));
                }
            }

            // Projects linked to the rows; the fund source, annual plan and adjustment queries
            // below are restricted to this set.
            Set<Long> proIdSet = rowData.stream()
                    .filter(dyn -> dyn.getDynamicObject("project") != null)
                    .map(dyn -> dyn.getDynamicObject("project").getLong("id"))
                    .collect(Collectors.toSet());

            String yearCache = this.getView().getPageCache().get(PAGECACHE_YEAR);
            String defaultYear = String.valueOf(LocalDate.now().getYear());
            String year = Optional.ofNullable(yearCache).orElse(defaultYear);
            int queryYear = Integer.parseInt(year);

            // The range runs from the first instant of January 1 to 23:59:59 on December 31 of the
            // query year, in the server's default zone. firstDayOfMonth changes nothing on January
            // 1, and lastDayOfMonth moves December 1 to December 31.
            LocalDate firstDayOfMonth = LocalDate.of(queryYear, 1, 1).with(TemporalAdjusters.firstDayOfMonth());
            LocalDateTime lastSecondOfMonth = LocalDateTime.of(queryYear, 12, 1, 23, 59, 59).with(TemporalAdjusters.lastDayOfMonth());

            Date startDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
            Date endDate = Date.from(lastSecondOfMonth.atZone(ZoneId.systemDefault()).toInstant());

            // Loads each distinct approval referenced by a row's projectname field once, as full
            // pmas_pro_approval objects, so that their fund source entries can be read.
            DynamicObject[] approvalBillArray = BusinessDataServiceHelper.load(rowData.stream()
                            .map(it -> it.getDynamicObject("projectname"))
                            .filter(Objects::nonNull)
                            .map(it -> it.getLong("id"))
                            .distinct()
                            .toArray(),
                    EntityMetadataCache.getDataEntityType("pmas_pro_approval"));
            DynamicObject[] sysProArray = rowData.stream()
                    .filter(dyn -> dyn.getDynamicObject("project") != null)
                    .map(dyn -> dyn.getDynamicObject("project"))
                    .toArray(DynamicObject[]::new);

            // Both maps are keyed by approval primary key, and the ids were deduplicated above, so
            // no key repeats. The fund source map is only tested for emptiness below; each row
            // reads its entries through proApp.
            Map<Object, DynamicObjectCollection> fundSourceMap = Arrays.stream(approvalBillArray)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue,
                            approve -> approve.getDynamicObjectCollection("fundsourceentry")));
            Map<Object, DynamicObject> proAppId2ProAppMap = Arrays.stream(approvalBillArray)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, approve -> approve));

            // Only valid fund source records with checked status for the reported projects are
            // loaded. Grouping by project id lets each row find its own records, and the one for
            // the query year is chosen later.
            QFilter fundSourceFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
            fundSourceFilter.and("project", "in", proIdSet);
            fundSourceFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
            String selectProperties = "totalamount,year,project,fundentry,fundentry.sourcetype,fundentry.amount";
            DynamicObject[] fundSourceArray = BusinessDataServiceHelper.load("pmas_projfundsource", selectProperties, new QFilter[]{fundSourceFilter});
            Map<Long, List<DynamicObject>> pro2FundSourceMap = Arrays.stream(fundSourceArray)
                    .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getLong("id")));

            // Ids of fund source types for own funds and for external financing. Each entry amount
            // is classified by matching its source type against these two id lists.
            DynamicObject[] ownFundsResourceTypeArray = getFundResourceTypeByType(CapitalTypeEnum.OWN_FUNDS.getValue());
            DynamicObject[] externalFundsResourceTypeArray = getFundResourceTypeByType(CapitalTypeEnum.EXTERNAL_FINANCING.getValue());

            // A plan qualifies only if it is checked and has a passed entry of type bd_project for
            // one of the row projects. The year each plan belongs to is tested per row.
            QFilter annualInvestPlanFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
                    .and("inventry.projecttype", "=", "bd_project")
                    .and("inventry.projectno", "in", proIdSet)
                    .and("inventry.inventry_approvalcon", "=", "pass");
            selectProperties = String.join(",", "year", "inventry.projectno", "inventry.inventry_approvalcon");
            DynamicObject[] annualInvestPlanArray = BusinessDataServiceHelper.load("pmim_aunualinvestplan", selectProperties, new QFilter[]{annualInvestPlanFilter});


            // Created once for all rows with the project objects and the query-year range. Its
            // three per-approval amounts are written to each row just before unit conversion.
            InvestCompleteAmountService investCompleteAmountService = new InvestCompleteAmountService(sysProArray, startDate, endDate);

            // 获取立项调整单信息
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM");
            QFilter filterPro = new QFilter("pro", "in", proIdSet);
            QFilter filterSta = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            // Adjustments come sorted by version descending, so the first match for a project
            // below is its highest version.
            DynamicObject[] batchProAdjusts = BusinessDataServiceHelper.load("pmas_pro_approvaladjust", "id,pro,planbegindate,planenddate,proadmindivision", new QFilter[]{filterPro, filterSta}, "version desc");
            List<DynamicObject> adminDivisionList = new ArrayList<>(16);
            // Ids are taken from the rows' own values before any adjustment replaces them, and the
            // division table is loaded only when at least one of them is non-zero.
            List<Long> proAdminDivisionIds = rowData.stream().filter(row1 -> row1.getLong("proadmindivision") != 0L).map(row1 -> row1.getLong("proadmindivision")).collect(Collectors.toList());
            if (proAdminDivisionIds.size() > 0) {
                QFilter statusQf = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
                // All checked divisions are loaded, not only the referenced ones, since the
                // province lookup below searches this list by number as well as by id.
                DynamicObject[] adminDivisions = BusinessDataServiceHelper.load("bd_admindivision", String.join(",", "number", "longnumber", "name"), new QFilter[]{statusQf});
                if (adminDivisions.length > 0) {
                    adminDivisionList = Arrays.stream(adminDivisions).collect(Collectors.toList());
                }
            }

            // 设置行值
            for (DynamicObject row : rowData) {
                DynamicObject proApp = row.getDynamicObject("projectname");
                // Replaces the row's approval reference with the fully loaded bill so that its
                // fund source entries can be read.
                proApp = proAppId2ProAppMap.get(proApp.getPkValue());

                DynamicObject project = row.getDynamicObject("project");
                // Rows without a project keep only their sequence number and are neither enriched
                // nor converted to the data unit.
                if (project == null) {
                    continue;
                }

                long proId = project.getLong("id");
                Date planBeginDate = row.getDate("planbegindate");
                Date planEndDate = row.getDate("planenddate");
                long proAdminDivisionId = row.getLong("proadmindivision");
                // 判断是否有调整单，如果有调整单，则替换掉原先的值
                if (batchProAdjusts.length > 0) {
                    // Adjustments are matched by parsing the adjustment's pro key to a long and
                    // comparing it with the project id.
                    List<DynamicObject> proAdjusts = Arrays.stream(batchProAdjusts).filter(o -> proId == Long.parseLong(o.getDynamicObject("pro").getPkValue().toString())).collect(Collectors.toList());
                    if (proAdjusts.size() > 0) {
                        DynamicObject proAdjust = proAdjusts.get(0);
                        planBeginDate = proAdjust.getDate("planbegindate");
                        planEndDate = proAdjust.getDate("planenddate");
                        String proAdminDivisionStr = proAdjust.getString("proadmindivision");
                        // An empty division on the adjustment becomes 0, which also clears the
                        // row's division and skips the province step.
                        proAdminDivisionId = StringUtils.isNotEmpty(proAdminDivisionStr) ? Long.parseLong(proAdminDivisionStr) : 0L;
                        row.set("proadmindivision", proAdminDivisionId);
                    }
                }

                // 设置预计开工完工日期
                String beginDateString = planBeginDate != null ? sdf.format(planBeginDate) : "";
                String endDateString = planEndDate != null ? sdf.format(planEndDate) : "";
                // The text is the begin month, a hyphen and the end month, both as yyyy/MM. With
                // only an end date it starts with the hyphen, and with neither date the field
                // keeps its queried value.
                if (StringUtils.isNotEmpty(beginDateString) || StringUtils.isNotEmpty(endDateString)) {
                    row.set("startendtime", String.format("%1$s-%2$s", beginDateString, endDateString));
                }
                // 行政区划转为省级
                if (proAdminDivisionId != 0L && adminDivisionList.size() > 0) {
                    // The copy is needed because the lambda can capture only an effectively final
                    // variable.
                    long finalProAdminDivisionId = proAdminDivisionId;
                    DynamicObject adminDivision = null;
                    Optional<DynamicObject> first = adminDivisionList.stream().filter(o -> finalProAdminDivisionId == Long.parseLong(o.getPkValue().toString())).findFirst();
                    if (first.isPresent()) {
                        adminDivision = first.get();
                    }
                    if (adminDivision != null) {
                        row.set("proadmindivisionstr", adminDivision.getString("name"));
                        // longnumber holds dot-separated numbers from the top level down, and its
                        // first segment is taken as the province number, e.g. "P.C.D" gives "P". A
                        // longnumber without a dot keeps the division itself and its name.
                        String longNumber = adminDivision.getString("longnumber");
                        int index = longNumber.indexOf(".");
                        if (index >= 0) {
                            String provinceNumber = longNumber.split("\\.")[0];
                            // 取省级
                            Optional<DynamicObject> provinceFirst = adminDivisionList.stream().filter(o -> StringUtils.equals(provinceNumber, o.getString("number"))).findFirst();
                            // When the province is found, both the row's division id and its name
                            // are replaced by the province's. Otherwise the row keeps the original
                            // division name, and the pair is logged.
                            if (provinceFirst.isPresent()) {
                                adminDivision = provinceFirst.get();
                                proAdminDivisionId = adminDivision.getLong("id");
                                row.set("proadmindivision", proAdminDivisionId);
                                row.set("proadmindivisionstr", adminDivision.getString("name"));
                            } else {
                                logger.info("longNumber:{}, provinceNumber:{}", longNumber, provinceNumber);
                            }
                        }
                    }
                }

                // 是否列入年度投资计划
                boolean inAnnualInvestPlan = Arrays.stream(annualInvestPlanArray)
                        .filter(it -> it.getDate("year") != null)
                        .filter(it -> it.getDate("year").toInstant().atZone(ZoneId.systemDefault()).getYear() == queryYear)
                        .map(it -> it.getDynamicObjectCollection("inventry"))
                        .flatMap(Collection::stream)
                        .filter(it -> proIdSet.contains(Long.parseLong(it.getDynamicObject("projectno").getPkValue().toString())))
                        .filter(it -> StringUtils.equals(it.getString("inventry_approvalcon"), "pass"))
                        .anyMatch(it -> proId == Long.parseLong(it.getDynamicObject("projectno").getPkValue().toString()));
                // True when any plan dated in the query year has a passed entry for this project;
                // the proIdSet filter repeats the restriction already in the query.
                row.set("inannualinvestplan", inAnnualInvestPlan);

                // 自有资金、外部资金的来源-计划情况
                if (!fundSourceMap.isEmpty()) {
                    // This block runs only when at least one approval was loaded. Each entry's
                    // sumamount is added to own or external funds by its source type, and a type
                    // in neither list is ignored.
                    DynamicObjectCollection fundSourceEntries = proApp.getDynamicObjectCollection("fundsourceentry");
                    BigDecimal ownFundSrcAmount = BigDecimal.ZERO;
                    BigDecimal externalFinancingSrcAmount = BigDecimal.ZERO;
                    for (DynamicObject fundSourceEntity : fundSourceEntries) {
                        long fundResourceId = fundSourceEntity.getDynamicObject("sourcetype").getLong("id");
                        boolean isOwnFund = Arrays.stream(ownFundsResourceTypeArray)
                                .map(it -> it.getLong("id"))
                                .anyMatch(it -> it.equals(fundResourceId));
                        boolean isExternalFund = Arrays.stream(externalFundsResourceTypeArray)
                                .map(it -> it.getLong("id"))
                                .anyMatch(it -> it.equals(fundResourceId));

                        BigDecimal sumAmount = fundSourceEntity.getBigDecimal("sumamount");
                        if (isOwnFund) {
                            ownFundSrcAmount = ownFundSrcAmount.add(sumAmount);
                        }
                        if (isExternalFund) {
                            externalFinancingSrcAmount = externalFinancingSrcAmount.add(sumAmount);
                        }
                    }
                    row.set("ownfundssrcamount", ownFundSrcAmount);
                    row.set("externalinvestsrcamount", externalFinancingSrcAmount);

                    BigDecimal projectBugAmt = row.getBigDecimal("projcetbugamt");
                    if (projectBugAmt.compareTo(BigDecimal.ZERO) != 0) {
                        // The rate is a percentage of the row's budget at ten decimals, e.g. own
                        // 300 plus external 200 over a budget of 1000 gives 50.0000000000. A zero
                        // budget leaves the rate unset. Raw amounts are used because unit
                        // conversion happens at the end of the loop.
                        row.set("financingsrcrate", ownFundSrcAmount.add(externalFinancingSrcAmount)
                                .multiply(BigDecimal.valueOf(100))
                                .divide(projectBugAmt, 10, RoundingMode.HALF_UP));
                    }
                }

                // Rows without fund source records get an empty list; only the first record, in
                // query order, whose year falls in the query year is used.
                List<DynamicObject> fundSourceList = Optional.ofNullable(pro2FundSourceMap.get(proId)).orElseGet(ArrayList::new);
                DynamicObject fundSource = null;
                for (DynamicObject item : fundSourceList) {
                    Date fundSourcePeriod = item.getDate("year");
                    if (fundSourcePeriod != null) {
                        if (queryYear == fundSourcePeriod.toInstant().atZone(ZoneId.systemDefault()).getYear()) {
                            fundSource = item;
                            break;
                        }
                    }
                }
                // Entry amounts are summed into own and external investment by source type, as
                // with the plan split above.
                if (fundSource != null) {
                    DynamicObjectCollection fundEntities = fundSource.getDynamicObjectCollection("fundentry");
                    BigDecimal ownFundsInvestAmount = BigDecimal.ZERO;
                    BigDecimal externalInvestAmount = BigDecimal.ZERO;
                    for (DynamicObject fundEntity : fundEntities) {
                        long sourceTypeId = fundEntity.getDynamicObject("sourcetype").getLong("id");
                        boolean isOwnFund = Arrays.stream(ownFundsResourceTypeArray)
                                .map(it -> it.getLong("id"))
                                .anyMatch(it -> it.equals(sourceTypeId));
                        boolean isExternalFund = Arrays.stream(externalFundsResourceTypeArray)
                                .map(it -> it.getLong("id"))
                                .anyMatch(it -> it.equals(sourceTypeId));
                        BigDecimal amount = fundEntity.getBigDecimal("amount");
                        if (isOwnFund) {
                            ownFundsInvestAmount = ownFundsInvestAmount.add(amount);
                        }
                        if (isExternalFund) {
                            externalInvestAmount = externalInvestAmount.add(amount);
                        }
                    }
                    row.set("ownfundsinvestamount", ownFundsInvestAmount);
                    row.set("externalinvestamount", externalInvestAmount);

                    // This uses the outamount the row carried from the query, since outamount is
                    // replaced by the service value only further down. The percentage rule matches
                    // the plan rate, e.g. 120 over 400 gives 30.0000000000, and a zero outamount
                    // leaves the rate unset.
                    BigDecimal outBudgetAmount = row.getBigDecimal("outamount");
                    if (outBudgetAmount.compareTo(BigDecimal.ZERO) != 0) {
                        row.set("financinginvestrate",
                                ownFundsInvestAmount.add(externalInvestAmount)
                                        .multiply(BigDecimal.valueOf(100))
                                        .divide(outBudgetAmount, 10, RoundingMode.HALF_UP));
                    }
                }


                // These three fields are overwritten for every row with a project. All eight
                // amount fields are then divided by the chosen unit.
                row.set("outamount", investCompleteAmountService.getCurrentYearPlanInvestAmount(proApp));
                row.set("investcompleteamount", investCompleteAmountService.getCurrentYearInvestAmount(proApp));
                row.set("completedinvestamount", investCompleteAmountService.getLastYearInvestAmount(proApp));
                convertDataUnit(row);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys that do not map to a unit enum leave the view unchanged.
        BtnDataUnitEnum dataUnitEnum = BtnDataUnitEnum.getEnumByValue(key);
        if (dataUnitEnum != null) {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍候。", "InvestProgressDetailFormPlugin_3", "pmgt-pmba-report", new Object[0])));
            ReportHelper.refreshBtnUnitStyle(dataUnitEnum, this.getView(), BTN_DATAUNIT);
            // The unit is stored before the refresh, so the refreshed query's processRowData
            // divides by the new unit.
            this.getView().getPageCache().put(PAGECACHE_DATA_UNIT, String.valueOf(dataUnitEnum.getUnit()));
            this.getView().invokeOperation("refresh");
            this.getView().hideLoading();
        }
    }

    /**
     * Returns the ids of fund source types with the given capital type that are enabled and
     * checked. It is called once for own funds and once for external financing.
     */
    protected DynamicObject[] getFundResourceTypeByType(String fundResourceType) {
        QFilter enableFilter = new QFilter("enable", "=", EnableEnum.ENABLE.getValue());
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        QFilter fundResourceTypeFilter = new QFilter("capitaltype", "=", fundResourceType);
        return BusinessDataServiceHelper.load("pmas_fundsourcetype", "id", new QFilter[]{fundResourceTypeFilter, enableFilter, statusFilter});
    }

    /**
     * 金额转换为带单位得数量.
     *
     * @param row the row
     */
    protected void convertDataUnit(DynamicObject row) {
        String dataUnitString = this.getView().getPageCache().get(PAGECACHE_DATA_UNIT);
        // The cached unit string is parsed as a long. With nothing cached, the BTN_UNIT4 unit is
        // used, which matches the button highlighted by afterCreateNewData's default.
        long dataUnit = StringUtils.isNotEmpty(dataUnitString) ? Long.parseLong(dataUnitString) : BtnDataUnitEnum.BTN_UNIT4.getUnit();
        // Each amount is divided at scale 10 with half-up rounding; e.g. with a unit of 10000,
        // 25000 becomes 2.5000000000. The two rate fields are not divided, because they were
        // computed from raw amounts and do not depend on the unit.
        row.set("projcetbugamt", row.getBigDecimal("projcetbugamt").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
        row.set("ownfundssrcamount", row.getBigDecimal("ownfundssrcamount").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
        row.set("externalinvestsrcamount", row.getBigDecimal("externalinvestsrcamount").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
        row.set("outamount", row.getBigDecimal("outamount").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
        row.set("ownfundsinvestamount", row.getBigDecimal("ownfundsinvestamount").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
        row.set("externalinvestamount", row.getBigDecimal("externalinvestamount").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
        row.set("investcompleteamount", row.getBigDecimal("investcompleteamount").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
        row.set("completedinvestamount", row.getBigDecimal("completedinvestamount").divide(BigDecimal.valueOf(dataUnit), 10, RoundingMode.HALF_UP));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Reads every result row from the report model and rebuilds the "projectentity" entry from
        // them.
        ReportList list = this.getControl("reportlistap");
        ReportListModel reportModel = (ReportListModel) list.getReportModel();
        // 报表数据条数
        int rowCount = reportModel.getRowCount();
        // 获取表体分录
        DynamicObjectCollection projectEntity = this.getModel().getEntryEntity("projectentity");
        // 清除表体
        projectEntity.clear();

        // 取数期间由 processRowData 加工行数据
        this.getPageCache().put(PROCESS_DATA, "false");
        // With no rows, the cleared entry is still pushed to the view so that an earlier result
        // disappears.
        if (rowCount == 0) {
            this.getModel().updateEntryCache(projectEntity);
            this.getView().updateView("projectentity");
            return;
        }

        String maxsize = System.getProperty("orm.opt.in.maxsize");
        // A set orm.opt.in.maxsize system property becomes the page size; otherwise all rows are
        // read in one page. E.g. 2500 rows with a maxsize of 1000 are read at offsets 0, 1000 and
        // 2000.
        int length = StringUtils.isEmpty(maxsize) ? rowCount : Integer.parseInt(maxsize);

        DynamicObjectCollection allProcessedData = new DynamicObjectCollection();
        for (int begin = 0; begin < rowCount; begin += length) {
            DynamicObjectCollection rowDataCol = reportModel.getRowData(begin, length);
            allProcessedData.addAll(rowDataCol);
        }

        // Set to "true" once every row has been read, so later row reads leave the rows as they
        // are.
        this.getPageCache().put(PROCESS_DATA, "true");
        for (DynamicObject rowData : allProcessedData) {
            // Each report row becomes one entry row, and each entry field name is the report field
            // name prefixed with "e".
            DynamicObject entryRow = projectEntity.addNew();
            entryRow.set("ebizorg", rowData.get("bizorg"));
            entryRow.set("esequence", rowData.get("sequence"));
            entryRow.set("eprojectname", rowData.get("projectname"));
            entryRow.set("eprojectnamestr", rowData.get("projectnamestr"));
            entryRow.set("eproject", rowData.get("project"));
            entryRow.set("eprojectkind", rowData.get("projectkind"));
            entryRow.set("edescription", rowData.get("description"));
            entryRow.set("eproadmindivision", rowData.get("proadmindivision"));
            entryRow.set("eproadmindivisionstr", rowData.get("proadmindivisionstr"));
            entryRow.set("ebuildnature", rowData.get("buildnature"));
            entryRow.set("estartendtime", rowData.get("startendtime"));
            entryRow.set("eindustrykind", rowData.get("industrykind"));
            entryRow.set("eindustry", rowData.get("industry"));
            entryRow.set("einannualinvestplan", rowData.get("inannualinvestplan"));
            entryRow.set("einvestdirection", rowData.get("investdirection"));
            entryRow.set("eneedapproval", rowData.get("needapproval"));
            entryRow.set("eprojcetbugamt", rowData.get("projcetbugamt"));
            entryRow.set("eownfundssrcamount", rowData.get("ownfundssrcamount"));
            entryRow.set("eexternalinvestsrcamount", rowData.get("externalinvestsrcamount"));
            entryRow.set("efinancingsrcrate", rowData.get("financingsrcrate"));
            entryRow.set("eoutamount", rowData.get("outamount"));
            entryRow.set("eownfundsinvestamount", rowData.get("ownfundsinvestamount"));
            entryRow.set("eexternalinvestamount", rowData.get("externalinvestamount"));
            entryRow.set("efinancinginvestrate", rowData.get("financinginvestrate"));
            entryRow.set("einvestcompleteamount", rowData.get("investcompleteamount"));
            entryRow.set("ecompletedinvestamount", rowData.get("completedinvestamount"));
            entryRow.set("eprojectstatus", rowData.get("projectstatus"));
            entryRow.set("ecurrency", rowData.get("currency"));
        }
        // The entry cache is updated before the view refresh so that the grid shows the new rows.
        this.getModel().updateEntryCache(projectEntity);
        this.getView().updateView("projectentity");
    }
}
