/*
 * Drives the project budget analysis report (pmba_probudgetanalyrpt) through FormHost. Opening the
 * report presets the login org. A search takes an org and an include-subordinates flag and fills
 * projectentry with each project's income and expense budgets, used amount, expected profit,
 * remainder and two percent ratios. Tests begin from TestData.load(), and several change one
 * record of TestData.root() and reload it, to show how settlement status, split kinds, budget
 * stages and a zero budget change the figures. Link clicks are checked through the forms the view
 * records as shown.
 */
package kd.pmgt.pmba.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.report.ReportView;

class ProBudgetAnalyFormPluginTest {

    @BeforeEach
    void loadData() {
        // A fresh load keeps one test's reloaded edits out of the next.
        TestData.load();
    }

    private static ReportView open() {
        return (ReportView) FormHost.open("pmba_probudgetanalyrpt", new HashMap<String, Object>());
    }

    /** Searches with the org chosen (none for the login org preset) and gives the project entry. */
    private static DynamicObjectCollection search(ReportView view, String org, boolean includeSub) {
        // null keeps the preset login org, while an empty string clears it, which is how the
        // missing-org case is reached.
        if (org != null) {
            FormHost.setValue(view, "adminorg", org);
        }
        // The flag is set as the text "true" or "false".
        FormHost.setValue(view, "includesub", String.valueOf(includeSub));
        FormHost.search(view);
        return view.getModel().getEntryEntity("projectentry");
    }

    private static List<String> projects(DynamicObjectCollection entry) {
        // Project numbers are returned in entry order, so list comparisons also check the row
        // order.
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : entry) {
            numbers.add(row.getString("eprojectnumber"));
        }
        return numbers;
    }

    @Test
    void openPresetsTheLoginOrgAndItsPickerOffersOnlyPermittedOrgs() {
        ReportView view = open();

        // The preset org is the login org, 101.
        assertEquals(101L, ((DynamicObject) view.getModel().getValue("adminorg")).getLong("id"));
        List<Long> offered = new ArrayList<>();
        for (DynamicObject org : FormHost.openPicker(view, "adminorg")) {
            offered.add(org.getLong("id"));
        }
        // Orgs 100, 101 and 102 are offered in that order; 103 is absent because it is not
        // permitted.
        assertEquals(Arrays.asList(100L, 101L, 102L), offered);
    }

    @Test
    void theReportShowsEachProjectsBudgetsUsedAmountProfitAndRemainder() {
        // null org with no subordinates searches org 101 alone.
        DynamicObjectCollection entry = search(open(), null, false);

        // the login org's checked, enabled projects; P005 has no project org, P006 is disabled
        assertEquals(Arrays.asList("P001", "P002"), projects(entry));
        DynamicObject p001 = entry.get(0);
        assertEquals(11L, p001.getDynamicObject("eproject").getPkValue());
        assertEquals("02", p001.getDynamicObject("eprojectstatus").getString("number"));
        assertAmount("6000000", p001.get("etotalinbudgetamt"));
        // ZC-001 of stage 2 over ZC-002 of stage 1
        assertAmount("4500000", p001.get("etotaloutbudgetamt"));
        // settlement 780000 of HT-002 + open contract HT-001 1500000 + single-project splits 120000 + 90000
        assertAmount("2490000", p001.get("eoutbudgetusedamt"));
        // 6000000 - 4500000 = 1500000, and 1500000 / 4500000 gives 33.33%.
        assertAmount("1500000", p001.get("eexpectprofit"));
        assertEquals("33.33%", p001.get("eexpectprofitratio"));
        // 4500000 - 2490000 = 2010000, and 2010000 / 4500000 gives 44.67%, a string with two
        // decimals and a percent sign.
        assertAmount("2010000", p001.get("eoutbudgetremainamt"));
        assertEquals("44.67%", p001.get("eoutbudgetremainratio"));
        assertEquals("CNY", p001.getDynamicObject("entrycurrency").getString("number"));
        // open contract HT-003 2000000 + its own entry of the multi-project split 200000
        assertAmount("2200000", entry.get(1).get("eoutbudgetusedamt"));
        assertEquals("63.33%", entry.get(1).get("eoutbudgetremainratio"));
    }

    @Test
    void searchWithoutAnOrgIsRefusedWithATip() {
        ReportView view = open();
        // An empty org stops the search with a tip and leaves the entry empty.
        DynamicObjectCollection entry = search(view, "", false);

        assertEquals(Arrays.asList("tip: 请选择业务组织。"), view.getNotices());
        assertTrue(entry.isEmpty());
    }

    @Test
    void theEntryLinksOpenTheLatestStageBudgetsAndTheProjectKanban() {
        JSONObject root = TestData.root();
        // Record 52 gets the later stage, so the expense-budget link must open 52 rather than 51.
        TestData.record(root, "pmas_outbudget", 51).put("budgetstage", 1);
        TestData.record(root, "pmas_outbudget", 52).put("budgetstage", 2);
        TestData.load(root);
        ReportView view = open();
        search(view, null, false);

        // Forms are recorded in click order, so shown.get(0) to shown.get(2) match these three
        // clicks.
        FormHost.clickLink(view, "projectentry", "etotaloutbudgetamt", 0);
        FormHost.clickLink(view, "projectentry", "etotalinbudgetamt", 0);
        FormHost.clickLink(view, "projectentry", "eproject", 0);

        List<FormShowParameter> shown = view.getShownForms();
        assertEquals(3, shown.size());
        assertEquals("pmas_outbudget", shown.get(0).getFormId());
        assertEquals("52", shown.get(0).getPkId());
        assertEquals("pmas_inbudget", shown.get(1).getFormId());
        assertEquals("61", shown.get(1).getPkId());
        assertEquals("pmba_projectkanban", shown.get(2).getFormId());
        // Here proAppId is the string "21", and the kanban opens in a new main tab.
        assertEquals("21", shown.get(2).getCustomParam("proAppId"));
        assertEquals(ShowType.MainNewTabPage, shown.get(2).getOpenStyle().getShowType());
    }

    @Test
    void subordinateOrgsAreTakenOnlyWhenAsked() {
        // Org 100 owns no projects itself; only with subordinates do those of 101 and 102 appear.
        assertTrue(search(open(), "100", false).isEmpty());
        // not P004 of org 103, which is outside the group and not permitted
        assertEquals(Arrays.asList("P001", "P002", "P003", "P007"), projects(search(open(), "100", true)));
    }

    @Test
    void aSettledContractIsCountedByItsSettlementOnlyWhileTheSettlementIsChecked() {
        JSONObject root = TestData.root();
        // Status "A" makes the settlement count as unchecked, so HT-002 counts at its contract
        // amount: 2490000 + 20000 = 2510000.
        TestData.record(root, "pmct_outfinalsettle", 211).put("billstatus", "A");
        TestData.load(root);

        // HT-002 counts at its contract amount 800000 instead of the settlement's 780000
        assertAmount("2510000", search(open(), null, false).get(0).get("eoutbudgetusedamt"));
    }

    @Test
    void aProjectWithSingleAndMultiProjectSplitsCountsEachBillOnce() {
        JSONObject root = TestData.root();
        // Moving split 223 onto project 12 adds a single-project split there: 2200000 + 90000 =
        // 2290000.
        TestData.record(root, "pmco_procostsplit", 223).put("project", 12);
        TestData.load(root);

        // open contract HT-003 2000000 + single-project split CB-003 90000 + its own entry of the multi-project split 200000
        assertAmount("2290000", search(open(), null, false).get(1).get("eoutbudgetusedamt"));
    }

    @Test
    void theRatiosStayEmptyWhenTheExpenseBudgetIsZero() {
        JSONObject root = TestData.root();
        // A zero expense budget on record 54 is the case the ratios must not divide by.
        TestData.record(root, "pmas_outbudget", 54).put("totalamount", 0);
        TestData.load(root);
        DynamicObjectCollection entry = search(open(), "102", false);

        assertEquals(Arrays.asList("P003", "P007"), projects(entry));
        // P003: split 100000 on a payment item, less 50000 on an income item
        assertAmount("-50000", entry.get(0).get("eoutbudgetremainamt"));
        for (DynamicObject row : entry) {
            // The ratios are empty strings, not null.
            assertEquals("", row.get("eexpectprofitratio"));
            assertEquals("", row.get("eoutbudgetremainratio"));
        }
    }

    @Test
    void aProjectWithoutAnApprovalOpensItsProjectCard() {
        ReportView view = open();
        search(view, "102", false);

        // The second row of org 102 has no approval, so its project link opens the project card.
        FormHost.clickLink(view, "projectentry", "eproject", 1);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bd_project", shown.getFormId());
        assertEquals("17", shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // That row also has no currency.
        assertNull(view.getModel().getEntryEntity("projectentry").get(1).get("entrycurrency"));
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale; a non-BigDecimal value fails the cast and a null value fails in
        // compareTo.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
