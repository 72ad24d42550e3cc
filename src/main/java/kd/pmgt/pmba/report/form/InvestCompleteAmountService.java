/*
 * Computes per-project investment amounts for a report over a date range. Completed investment is
 * the sum of checked payment registers and checked project cost splits, taken both for the range
 * and for periods one year earlier. Planned investment is taken for the range's year. The
 * constructor fixes the project id set, the range (defaulting to the current month) and the year,
 * and queries nothing. Each public getter reads the project id from the passed object's "pro"
 * reference. On first use it loads the bills it needs and caches per-project totals in fields, so
 * later calls on the same instance reuse them, and projects without matching bills read as zero.
 */
package kd.pmgt.pmba.report.form;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.spread.SpreadBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class InvestCompleteAmountService extends SpreadBasePlugin {
	
     private static final Log logger = LogFactory.getLog(InvestCompleteAmountService.class);

    DynamicObject[] sysProArray;
    Date beginDate;
    Date endDate;
    /**
     * Primary keys of sysProArray parsed as longs; duplicates collapse, and every bill query below
     * filters on this set.
     */
    private Set<Long> proIdSet;
    /**
     * Calendar year of beginDate, used only by the investment plan queries.
     */
    int year;
    Map<Long,List<DynamicObject>>pro2OutBudgetMap;
    /**
     * The Pro Current Year RealAmount Map
     */
    Map<Long, BigDecimal> pro2CurrentYearRealAmountMap;

    /**
     * The Pro ToLast Year RealAmount Map
     */
    Map<Long, BigDecimal> pro2ToLastYearRealAmountMap;

    /**
     * The Pro CurrentYearCostSplit AmountMap
     */
    Map<Long, BigDecimal> pro2CurrentYearCostSplitAmountMap;

    /**
     * The Pro ToLast CostSplit AmountMap
     */
    Map<Long, BigDecimal> pro2ToLastCostSplitAmountMap;

	/**
	 * The Pro ToInvestPlan AmountMap
	 */
	Map<Long, BigDecimal> pro2ToInvestPlanAmountMap;

    @Deprecated
    public InvestCompleteAmountService(DynamicObject[] sysProArray) {
        // Rejects a null or empty project array before init, so proIdSet is never empty for the
        // "in" filters.
        if (sysProArray == null || sysProArray.length == 0) {
            throw new KDBizException(ResManager.loadKDString("项目集合为空。", "InvestCompleteAmountService_0", "pmgt-pmba-report"));
        }
        init(sysProArray, null, null);
    }

    public InvestCompleteAmountService(DynamicObject[] sysProArray, Date beginDate, Date endDate) {
        if (sysProArray == null || sysProArray.length == 0) {
            throw new KDBizException(ResManager.loadKDString("项目集合为空。", "InvestCompleteAmountService_0", "pmgt-pmba-report"));
        }
        init(sysProArray, beginDate, endDate);
    }

    private void init(DynamicObject[] sysProArray, Date beginDate, Date endDate) {
        this.sysProArray = sysProArray;
        // Keys are parsed from the key's string form, so each project key must be numeric or
        // parsing throws.
        this.proIdSet = Arrays.stream(this.sysProArray)
                .map(it -> Long.parseLong(it.getPkValue().toString())).collect(Collectors.toSet());
        if (beginDate == null) {
            // Default range is the current month in the system zone, e.g. called in March 2024 it
            // gives 2024-03-01 00:00 to 2024-03-31 00:00, since the end is the start of the last
            // day.
            LocalDate firstDayOfMonth = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
            this.beginDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else {
            this.beginDate = beginDate;
        }
        if (endDate == null) {
            LocalDate lastDayOfMonth = LocalDate.now().with(TemporalAdjusters.lastDayOfMonth());
            this.endDate = Date.from(lastDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else {
            this.endDate = endDate;
        }
        // Taken from beginDate only, so a range spanning two years still uses the first one.
        this.year = this.beginDate.toInstant().atZone(ZoneId.systemDefault()).getYear();
    }

    public BigDecimal getCurrentYearInvestAmount(DynamicObject proApp) {
        // Both cost-split maps are filled together by one call, so a null check on either triggers
        // a reload of both; the same holds for the payment maps below.
        if (this.pro2CurrentYearCostSplitAmountMap == null || this.pro2ToLastCostSplitAmountMap == null) {
            getCostSplitAmountMap();
        }
        if (this.pro2CurrentYearRealAmountMap == null || this.pro2ToLastYearRealAmountMap == null) {
            getRealAmountMap();
        }
        // The id comes from the "pro" reference, not from proApp's own key, so proApp must carry
        // that field or this throws.
        long sysProId = Long.parseLong(proApp.getDynamicObject("pro").getPkValue().toString());
        BigDecimal periodYearRealAmount = BigDecimal.ZERO;
        BigDecimal periodCostSplitAmount = BigDecimal.ZERO;
        if (this.pro2CurrentYearRealAmountMap != null) {
            periodYearRealAmount = Optional.ofNullable(pro2CurrentYearRealAmountMap.get(sysProId)).orElse(BigDecimal.ZERO);
        }
        if (this.pro2CurrentYearCostSplitAmountMap != null) {
            periodCostSplitAmount = Optional.ofNullable(pro2CurrentYearCostSplitAmountMap.get(sysProId)).orElse(BigDecimal.ZERO);
        }
        // Result is range payments plus range cost splits; a project absent from either map
        // contributes zero from that side.
        return periodYearRealAmount.add(periodCostSplitAmount);
    }

    public BigDecimal getLastYearInvestAmount(DynamicObject proApp) {
        if (this.pro2CurrentYearCostSplitAmountMap == null || this.pro2ToLastCostSplitAmountMap == null) {
            getCostSplitAmountMap();
        }
        if (this.pro2CurrentYearRealAmountMap == null || this.pro2ToLastYearRealAmountMap == null) {
            getRealAmountMap();
        }
        // Same project lookup as the current-year getter, but summing the maps built from periods
        // one year before the range.
        long proId = Long.parseLong(proApp.getDynamicObject("pro").getPkValue().toString());
        BigDecimal toLastYearRealAmount = BigDecimal.ZERO;
        BigDecimal toLastCostSplitAmount = BigDecimal.ZERO;
        if (this.pro2ToLastYearRealAmountMap != null) {
            toLastYearRealAmount = Optional.ofNullable(pro2ToLastYearRealAmountMap.get(proId)).orElse(BigDecimal.ZERO);
        }
        if (this.pro2ToLastCostSplitAmountMap != null) {
            toLastCostSplitAmount = Optional.ofNullable(pro2ToLastCostSplitAmountMap.get(proId)).orElse(BigDecimal.ZERO);
        }
        return toLastYearRealAmount.add(toLastCostSplitAmount);
    }

    private void getRealAmountMap() {
        QFilter paymentRegisterFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        paymentRegisterFilter.and("entryentity.contpro", "in", proIdSet);
        String selectProperties = "period, entryentity.contpro, entryentity.thispaymentoftaxamount";
        DynamicObject[] paymentRegisterArray = BusinessDataServiceHelper.load("pmct_paymentregister", selectProperties,
                new QFilter[]{paymentRegisterFilter});
        // A register counts only when its whole accounting period, loaded from the period cache,
        // lies inside [beginDate, endDate]; a period that merely overlaps the range is dropped.
        List<DynamicObject> currentYearPaymentRegister = Arrays.stream(paymentRegisterArray).filter(it -> {
            DynamicObject period = it.getDynamicObject("period");
            period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
            Date billBeginDate = period.getDate("begindate");
            Date billEndDate = period.getDate("enddate");
            return (billBeginDate.compareTo(beginDate) >= 0
                    && billEndDate.compareTo(endDate) <= 0);
        }).collect(Collectors.toList());
        // Shifts each period forward one year before the same inside-the-range test, which selects
        // periods exactly a year earlier. For example, with range 2024-03-01 to 2024-03-31, a
        // 2023-03-01 to 2023-03-31 period becomes 2024-03-01 to 2024-03-31 and qualifies.
        List<DynamicObject> toLastYearPaymentRegister = Arrays.stream(paymentRegisterArray).filter(it -> {
            DynamicObject period = it.getDynamicObject("period");
            period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
            Date billBeginDate = period.getDate("begindate");
            Date billEndDate = period.getDate("enddate");
            return (getLastYear(billBeginDate).compareTo(beginDate) >= 0
                    && getLastYear(billEndDate).compareTo(endDate) <= 0);
        }).collect(Collectors.toList());
        this.pro2CurrentYearRealAmountMap = getPaymentRegisterAmountMap(currentYearPaymentRegister);
        this.pro2ToLastYearRealAmountMap = getPaymentRegisterAmountMap(toLastYearPaymentRegister);
    }

    /**
     * Despite its name this adds one year; Calendar clamps month ends, so 2024-02-29 becomes
     * 2025-02-28.
     */
    private Date getLastYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, 1);
        return calendar.getTime();
    }

    private Map<Long, BigDecimal> getPaymentRegisterAmountMap(List<DynamicObject> paymentRegisterArray) {
        Map<Long, BigDecimal> pro2PaymentRegisterAmountMap = new HashMap<>(paymentRegisterArray.size());
        // Flattens every entry row of the given registers, skips rows without a contract project
        // and groups the rest by that project's id. Only projects with at least one row get a key.
        Map<Long, List<DynamicObject>> pro2PaymentRegisterEntryMap = paymentRegisterArray.stream()
                .map(it -> it.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .filter(it -> it.getDynamicObject("contpro") != null)
                .collect(Collectors.groupingBy(it -> it.getDynamicObject("contpro").getLong("id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : pro2PaymentRegisterEntryMap.entrySet()) {
            Long proId = entry.getKey();
            BigDecimal paymentRegisterAmount = BigDecimal.ZERO;
            for (DynamicObject paymentRegister : entry.getValue()) {
                // Sums the tax-inclusive payment amount of every row of the project; e.g. rows of
                // 100 and 50 give 150.
                paymentRegisterAmount = paymentRegisterAmount.add(paymentRegister.getBigDecimal("thispaymentoftaxamount"));
            }
            pro2PaymentRegisterAmountMap.put(proId, paymentRegisterAmount);
        }
        return pro2PaymentRegisterAmountMap;
    }

    private void getCostSplitAmountMap() {
        QFilter proCostSplitFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        // A cost split qualifies when either its header project or any of its split entries names
        // one of the projects.
        QFilter projectFilter = new QFilter("project", "in", proIdSet)
                .or("procostsplitentry.entryproject", "in", proIdSet);
        proCostSplitFilter.and(projectFilter);
        String selectProperties = "project, period, enablemultipro, totalcostamt, procostsplitentry, procostsplitentry.entryproject, procostsplitentry.costamt";
        DynamicObject[] proCostSplitArray = BusinessDataServiceHelper.load("pmco_procostsplit", selectProperties,
                new QFilter[]{proCostSplitFilter});
        // Same whole-period-inside-range test as for payment registers.
        List<DynamicObject> currentYearCostSplit = Arrays.stream(proCostSplitArray).filter(it -> {
            DynamicObject period = it.getDynamicObject("period");
            period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
            Date billBeginDate = period.getDate("begindate");
            Date billEndDate = period.getDate("enddate");
            return (billBeginDate.compareTo(beginDate) >= 0
                    && billEndDate.compareTo(endDate) <= 0);
        }).collect(Collectors.toList());
        // Same one-year-earlier selection as for payment registers.
        List<DynamicObject> toLastYearCostSplit = Arrays.stream(proCostSplitArray).filter(it -> {
            DynamicObject period = it.getDynamicObject("period");
            period = BusinessDataServiceHelper.loadSingleFromCache(period.getPkValue(), "bd_period");
            Date billBeginDate = period.getDate("begindate");
            Date billEndDate = period.getDate("enddate");
            return (getLastYear(billBeginDate).compareTo(beginDate) >= 0
                    && getLastYear(billEndDate).compareTo(endDate) <= 0);
        }).collect(Collectors.toList());
        this.pro2CurrentYearCostSplitAmountMap = getProCostSplitAmountMap(currentYearCostSplit);
        this.pro2ToLastCostSplitAmountMap = getProCostSplitAmountMap(toLastYearCostSplit);
    }

	/**
	 * 获取年度投资计划
	 */
	private void getInvestPlanAmountMap() {
		// Only checked annual plans of the range's year, with rows for projects of type
		// "bd_project" in the set whose approval conclusion is "pass".
		QFilter annualInvestPlanFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
				.and("YEAR(year)", "=", year)
				.and("inventry.projecttype", "=", "bd_project")
				.and("inventry.projectno", "in", this.proIdSet)
				.and("inventry.inventry_approvalcon", "=", "pass");
		// The loaded rows are filtered again on project type and conclusion below, so only
		// matching rows are summed.
		String selectProperties = String.join(",", "year", "inventry.projecttype", "inventry.projectno", "inventry.inventry_approvalcon", "inventry.inventry_approveamt");
		DynamicObject[] annualInvestPlanArray = BusinessDataServiceHelper.load("pmim_aunualinvestplan", selectProperties,
				new QFilter[]{annualInvestPlanFilter});
		// 投资计划申报单
		QFilter investPlanClaimFilter =
				new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
						.and("YEAR(yearperiod)","=", year)
						.and("projectentry.project","in", this.proIdSet)
						.and("projectentry.conclusion", "=", "pass");
		selectProperties = String.join(",", "yearperiod","projectentry.project", "projectentry.entrycurinvestamt", "projectentry.conclusion");
		DynamicObject[] investPlanClaimArray = BusinessDataServiceHelper.load("pmim_investplanclaim", selectProperties,
				new QFilter[]{investPlanClaimFilter});
		// 根据项目id分组
		Map<Object, List<DynamicObject>> annualInvestId2EntryGroupMap = Arrays.stream(annualInvestPlanArray).map(it->it.getDynamicObjectCollection("inventry")).flatMap(Collection::stream)
				.filter(it->StringUtils.equals(it.getString("projecttype"), "bd_project"))
				.filter(it->StringUtils.equals(it.getString("inventry_approvalcon"), "pass"))
				.collect(Collectors.groupingBy(it->it.getDynamicObject("projectno").getPkValue()));
		// 根据项目id分组
		Map<Object, List<DynamicObject>> investPlanClaimId2EntryGroupMap = Arrays.stream(investPlanClaimArray).map(it->it.getDynamicObjectCollection("projectentry")).flatMap(Collection::stream)
				.filter(it->StringUtils.equals(it.getString("conclusion"), "pass"))
				.collect(Collectors.groupingBy(it->it.getDynamicObject("project").getPkValue()));
		// Rebuilt on every call; getCurrentYearPlanInvestAmount calls this only while the map is
		// null.
		this.pro2ToInvestPlanAmountMap = new HashMap<>(16);
		// 处理投资申报单和年度计划
		Set<Long> cloneProIds = new HashSet<>(proIdSet);
		// Claim amounts are added only for projects that also have annual plan rows; a project
		// with claims alone falls through to the approval lookup.
		for (Map.Entry<Object, List<DynamicObject>> entry : annualInvestId2EntryGroupMap.entrySet()) {
			BigDecimal totalCurInvestAmount = BigDecimal.ZERO;
			if(investPlanClaimId2EntryGroupMap !=null && !investPlanClaimId2EntryGroupMap.isEmpty()) {
				List<DynamicObject> entries = investPlanClaimId2EntryGroupMap.get(entry.getKey());
				if (CollectionUtils.isNotEmpty(entries)) {
					totalCurInvestAmount = entries.stream()
							.map(it -> it.getBigDecimal("entrycurinvestamt"))
							.reduce(BigDecimal::add)
							.orElse(BigDecimal.ZERO);
				}
			}
			// Plan amount per project is approved annual amounts plus current claim amounts, e.g.
			// approved 300 and 200 with a claim of 50 give 550.
			BigDecimal totalAnnualInvestAmount = entry.getValue().stream()
					.map(it -> it.getBigDecimal("inventry_approveamt"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			pro2ToInvestPlanAmountMap.put(Long.parseLong(entry.getKey().toString()), totalCurInvestAmount.add(totalAnnualInvestAmount));
			cloneProIds.remove(Long.parseLong(entry.getKey().toString()));
		}

		// 剩余项目中 项目立项
		if(cloneProIds.size() > 0) {
			QFilter qFilter = new QFilter("pro", "in", cloneProIds);
			qFilter.and("YEAR(projectapplydate)", "=",this.year);
			DynamicObject[] proApprovalBills = BusinessDataServiceHelper.load(
					"pmas_pro_approval"
					, String.join(",", "pro", "proyearbudgetamt"), new QFilter[]{qFilter});
			if(proApprovalBills.length>0){
				for (DynamicObject proApprovalBill : proApprovalBills) {
					DynamicObject pro = proApprovalBill.getDynamicObject("pro");
					// If a project has several such approval bills, each put overwrites the last,
					// so the last one loaded wins.
					pro2ToInvestPlanAmountMap.put(Long.parseLong(pro.getPkValue().toString()),proApprovalBill.getBigDecimal("proyearbudgetamt"));
				}
			}
		}
	}

    /**
     * Returns an entry for every project in proIdSet, zero when no split matches. Single-project
     * splits add their total cost when the header project matches. Multi-project splits add each
     * entry's cost whose entry project matches and ignore the header. For example, a single split
     * of 80 plus a multi split row of 20 give 100.
     */
    @NotNull
    private Map<Long, BigDecimal> getProCostSplitAmountMap(List<DynamicObject> costSplitArray) {
        Map<Long, BigDecimal> pro2CostSplitAmountMap = new HashMap<>(proIdSet.size());
        for (Long proId : proIdSet) {
            BigDecimal costSplitAmount = BigDecimal.ZERO;
            for (DynamicObject proCostSplit : costSplitArray) {
                DynamicObject billProject = proCostSplit.getDynamicObject("project");
                if (!proCostSplit.getBoolean("enablemultipro")) {
                    if (billProject != null && billProject.getLong("id") == proId) {
                        costSplitAmount = costSplitAmount.add(proCostSplit.getBigDecimal("totalcostamt"));
                    }
                } else {
                    DynamicObjectCollection proCostSplitEntries = proCostSplit.getDynamicObjectCollection("procostsplitentry");
                    for (DynamicObject proCostSplitEntry : proCostSplitEntries) {
                        DynamicObject entryProject = proCostSplitEntry.getDynamicObject("entryproject");
                        if (entryProject != null && entryProject.getLong("id") == proId) {
                            costSplitAmount = costSplitAmount.add(proCostSplitEntry.getBigDecimal("costamt"));
                        }
                    }
                }
            }
            pro2CostSplitAmountMap.put(proId, costSplitAmount);
        }
        return pro2CostSplitAmountMap;
    }

	/**
	 * 获取本年度投资计划金额
	 * @return BigDecimal
	 */
	public BigDecimal getCurrentYearPlanInvestAmount(DynamicObject proApp) {
		// Zero is returned for projects that have neither annual plan rows nor an approval bill in
		// the year.
		BigDecimal investPlanAmount = BigDecimal.ZERO;
		if(pro2ToInvestPlanAmountMap == null) {
			getInvestPlanAmountMap();
		}
		long proId = Long.parseLong(proApp.getDynamicObject("pro").getPkValue().toString());
		if(pro2ToInvestPlanAmountMap != null) {
			investPlanAmount = Optional.ofNullable(pro2ToInvestPlanAmountMap.get(proId)).orElse(BigDecimal.ZERO);
		}

		return investPlanAmount;
	}


}
