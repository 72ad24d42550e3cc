/*
 * Exercises the investment progress detail report (pmba_investprogressdetail) through FormHost,
 * opened both alone and with the custom parameters a completion sheet passes: approval ids, year
 * and a unit button. Each test starts from TestData.load(), and some tests change one record of
 * TestData.root() and reload it, so that single difference explains the changed figures. Helpers
 * open the view, run a search and read the projectentity entry, the qyear combo values and the
 * dataunit caption. The expected amounts are source amounts divided by the chosen unit, so 5000000
 * shows as 500 in 万元, 5000 in 千元 and 5000000 in 元.
 */
package kd.pmgt.pmba.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvestProgressDetailFormPluginTest {

    /**
     * Taken from TestData, so every year built here, such as Y - 1 or Y + 1, is relative to the
     * same base year as the fixture data.
     */
    private static final int Y = TestData.Y;

    @BeforeEach
    void loadData() {
        // Reloading before each test stops a record edited and reloaded by an earlier test from
        // changing this test's figures.
        TestData.load();
    }

    private static ReportView open() {
        // An empty parameter map means no caller year or unit, so the plugin falls back to the
        // current year Y and the 万元 caption.
        return (ReportView) FormHost.open("pmba_investprogressdetail", new HashMap<String, Object>());
    }

    /** Opens the report as the completion sheet's detail does. */
    private static ReportView openFromSheet(String approvalIds, int year, String dataUnit) {
        // The plugin reads these three keys from the query's custom parameters; approvalIds is a
        // comma-separated id list such as "21,23".
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("investcomplete", approvalIds);
        customParam.put("year", year);
        customParam.put("dataunit", dataUnit);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setCustomParam(customParam);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("pmba_investprogressdetail");
        parameter.setQueryParam(queryParam);
        return (ReportView) FormHost.open(parameter);
    }

    private static DynamicObjectCollection search(ReportView view) {
        // The search fills the projectentity entry that the assertions read, so reading the entry
        // before a search would find no report rows.
        FormHost.search(view);
        return view.getModel().getEntryEntity("projectentity");
    }

    /**
     * Gathers the qyear column's combo values in their offered order and skips every other column;
     * with no qyear column the list is empty.
     */
    private static List<String> years(ReportView view) {
        List<String> values = new ArrayList<>();
        for (CommonFilterColumn column : view.getFilterColumns()) {
            if (column.getFieldName().equals("qyear")) {
                for (ComboItem item : column.getComboItems()) {
                    values.add(item.getValue());
                }
            }
        }
        return values;
    }

    private static String caption(ReportView view) {
        // The unit in use shows as the text of the dataunit control, which is set on open, before
        // any search.
        return (String) view.getControlMetadata("dataunit").get("text");
    }

    @Test
    void openOffersThisYearAndTheFiveBeforeWithTheCallersYearAsDefault() {
        ReportView alone = open();
        List<String> years = new ArrayList<>();
        // Offsets 0 to 5 give six years, newest first, for example Y, Y - 1, ..., Y - 5.
        for (int offset = 0; offset < 6; offset++) {
            years.add(String.valueOf(Y - offset));
        }
        assertEquals(years, years(alone));
        assertEquals(String.valueOf(Y), alone.getFilterValues().get("qyear"));
        assertEquals("万元", caption(alone));

        // A caller's year inside the range becomes the filter default; Y - 6 is one year past the
        // oldest offered year, so the open gives a notice instead.
        assertEquals(String.valueOf(Y - 1), openFromSheet("21", Y - 1, "btn_unit4").getFilterValues().get("qyear"));
        assertEquals(Arrays.asList("message: 仅支持当前年度及前五年的投资项目完成情况明细查询。"),
                openFromSheet("21", Y - 6, "btn_unit4").getNotices());
    }

    @Test
    void theReportShowsEachApprovalsPlanFundsAndAmountsInTenThousands() {
        // A plain open searches year Y in 万元, so every amount below is the stored value divided by
        // 10000.
        DynamicObjectCollection entry = search(open());

        assertEquals(3, entry.size());
        // Sequence numbers are not a running count over the entry: the third row starts again at
        // 1.
        assertEquals(Arrays.asList("1", "2", "1"), Arrays.asList(entry.get(0).getString("esequence"),
                entry.get(1).getString("esequence"), entry.get(2).getString("esequence")));
        DynamicObject p001 = entry.get(0);
        assertEquals(101L, p001.getDynamicObject("ebizorg").getLong("id"));
        assertEquals(21L, p001.getDynamicObject("eprojectname").getLong("id"));
        // the dates of TZ-002, the latest adjustment; its 浦东新区 raised to 上海市
        assertEquals((Y - 1) + "/08-" + (Y + 1) + "/09", p001.getString("estartendtime"));
        assertEquals(1L, p001.getLong("eproadmindivision"));
        assertEquals("上海市", p001.getString("eproadmindivisionstr"));
        assertTrue(p001.getBoolean("einannualinvestplan"));
        // 5000000 / 10000 = 500.
        assertAmount("500", p001.get("eprojcetbugamt"));
        assertAmount("200", p001.get("eownfundssrcamount"));
        assertAmount("150", p001.get("eexternalinvestsrcamount"));
        // The source rate is own plus external funds over the budget: (200 + 150) / 500 = 70
        // percent.
        assertAmount("70", p001.get("efinancingsrcrate"));
        // Own funds 500000 and external 400000 make the 900000 behind the 90 percent rate below.
        assertAmount("50", p001.get("eownfundsinvestamount"));
        assertAmount("40", p001.get("eexternalinvestamount"));
        // the year's funds over the approval's outamount 1000000
        assertAmount("90", p001.get("efinancinginvestrate"));
        // passed plan entry 1000000 + passed claim 200000
        assertAmount("120", p001.get("eoutamount"));
        // payment 600000 + cost split 120000 in periods of the year; last year 350000 + 90000
        assertAmount("72", p001.get("einvestcompleteamount"));
        // (350000 + 90000) / 10000 = 44 for last year's periods.
        assertAmount("44", p001.get("ecompletedinvestamount"));
        assertEquals(1L, p001.getDynamicObject("ecurrency").getLong("id"));
        // The third row's division is kept as it is, 3 with the text 浙江省.
        assertEquals(3L, entry.get(2).getLong("eproadmindivision"));
        assertEquals("浙江省", entry.get(2).getString("eproadmindivisionstr"));
    }

    @Test
    void fromTheSheetOnlyThePassedApprovalsShowInTheCallersUnit() {
        // Only approvals 21 and 23 are passed, so 22 is left out; btn_unit1 sets the 元 caption at
        // open.
        ReportView view = openFromSheet("21,23", Y, "btn_unit1");
        assertEquals("元", caption(view));
        DynamicObjectCollection entry = search(view);

        assertEquals(2, entry.size());
        assertEquals(21L, entry.get(0).getDynamicObject("eprojectname").getLong("id"));
        assertEquals(23L, entry.get(1).getDynamicObject("eprojectname").getLong("id"));
        // In 元 the budget is not divided and stays 5000000.
        assertAmount("5000000", entry.get(0).get("eprojcetbugamt"));
    }

    @Test
    void aUnitButtonRunsTheReportAgainInThatUnit() {
        ReportView alone = open();
        search(alone);
        // The click sets the new unit and searches again, so the entry holds undivided amounts
        // without a separate search call.
        FormHost.clickItem(alone, "btn_unit1");
        assertEquals("元", caption(alone));
        assertAmount("5000000", alone.getModel().getEntryEntity("projectentity").get(0).get("eprojcetbugamt"));

        // the caller's unit is not put back by the button's new search
        ReportView fromSheet = openFromSheet("21", Y, "btn_unit1");
        search(fromSheet);
        FormHost.clickItem(fromSheet, "btn_unit3");
        assertEquals("千元", caption(fromSheet));
        DynamicObject row = fromSheet.getModel().getEntryEntity("projectentity").get(0);
        // In 千元: 5000000 / 1000 = 5000 and 720000 / 1000 = 720, so btn_unit3 replaces the caller's
        // btn_unit1.
        assertAmount("5000", row.get("eprojcetbugamt"));
        assertAmount("720", row.get("einvestcompleteamount"));
    }

    @Test
    void amountsAreDividedOnceHoweverOftenRowsAreFetched() {
        ReportView view = open();
        search(view);
        // The first fetch is discarded; if each fetch divided again, the second would give 0.05
        // instead of 500.
        TestData.rows(view);
        List<DynamicObject> rows = TestData.rows(view);

        assertAmount("500", rows.get(0).get("projcetbugamt"));
        assertAmount("120", rows.get(0).get("outamount"));
        // The raw rows use field names without the e prefix used by the entry.
        assertEquals("2", rows.get(1).getString("sequence"));
        assertAmount("500", view.getModel().getEntryEntity("projectentity").get(0).get("eprojcetbugamt"));
    }

    @Test
    void aTopLevelDivisionIsKeptAndAnAdjustmentsEmptyDivisionLeavesNone() {
        // 滨江住宅 lies in 上海市 itself
        DynamicObject p002 = search(open()).get(1);
        assertEquals(1L, p002.getLong("eproadmindivision"));
        assertEquals("上海市", p002.getString("eproadmindivisionstr"));

        JSONObject root = TestData.root();
        // With no division on adjustment record 32, the row shows 0 and no text instead of taking
        // a division from elsewhere.
        TestData.record(root, "pmas_pro_approvaladjust", 32).remove("proadmindivision");
        TestData.load(root);
        DynamicObject p001 = search(open()).get(0);
        assertEquals(0L, p001.getLong("eproadmindivision"));
        assertNull(p001.get("eproadmindivisionstr"));
    }

    @Test
    void thePlanAmountFallsBackToTheApprovalsYearBudgetOnlyWithoutAPassedPlanEntry() {
        JSONObject root = TestData.root();
        // a passed claim of last year, without a plan entry of last year
        TestData.record(root, "pmim_investplanclaim", 251).put("yearperiod", (Y - 1) + "-01-01");
        TestData.load(root);
        ReportView view = open();
        // Searching last year makes last year's periods and plan data the year's figures.
        FormHost.chooseFilter(view, "qyear", String.valueOf(Y - 1));
        DynamicObjectCollection entry = search(view);

        // LX-001, applied last year: its year budget 1200000, the claim not added
        assertAmount("120", entry.get(0).get("eoutamount"));
        assertFalse(entry.get(0).getBoolean("einannualinvestplan"));
        // LX-002 and LX-003, applied this year: nothing
        assertAmount("0", entry.get(1).get("eoutamount"));
        // Approvals applied in year Y get no plan amount for Y - 1.
        assertAmount("0", entry.get(2).get("eoutamount"));
        // last year's periods now count as the year's
        assertAmount("44", entry.get(0).get("einvestcompleteamount"));
        // Nothing falls in the year before Y - 1, so the completed amount is 0, while the
        // financing rate is left null rather than 0.
        assertAmount("0", entry.get(0).get("ecompletedinvestamount"));
        assertNull(entry.get(0).get("efinancinginvestrate"));
    }

    @Test
    void aPeriodCountsOnlyWhollyInsideTheWindowOrLastYearsWindow() {
        // FK-003's period runs from 15 December last year to 15 January this year
        DynamicObject[] projects = {BusinessDataServiceHelper.loadSingle(11L, "bd_project")};
        // Project 11 and approval 21 are loaded directly, so the service is tested without the
        // form.
        DynamicObject approval = BusinessDataServiceHelper.loadSingle(21L, "pmas_pro_approval");

        // A window that matches the period's own start and end counts it, 99999 in the current
        // year and none in last year's window.
        InvestCompleteAmountService exact = new InvestCompleteAmountService(projects, date(Y - 1, 12, 15), date(Y, 1, 15));
        assertAmount("99999", exact.getCurrentYearInvestAmount(approval));
        assertAmount("0", exact.getLastYearInvestAmount(approval));

        // Starting one day later leaves the period partly outside, so nothing is counted.
        InvestCompleteAmountService straddled = new InvestCompleteAmountService(projects, date(Y - 1, 12, 16), date(Y, 1, 31));
        assertAmount("0", straddled.getCurrentYearInvestAmount(approval));

        // A window a year later puts the period in its last-year window, from Y-1/12/01 to
        // Y/01/31, so the amount moves there.
        InvestCompleteAmountService nextYear = new InvestCompleteAmountService(projects, date(Y, 12, 1), date(Y + 1, 1, 31));
        assertAmount("0", nextYear.getCurrentYearInvestAmount(approval));
        assertAmount("99999", nextYear.getLastYearInvestAmount(approval));
    }

    private static Date date(int year, int month, int day) {
        // Midnight in the system zone, so dates line up with whole-day boundaries.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "500" matches 500.00; a non-BigDecimal value fails the cast
        // and a null value fails in compareTo.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
