/*
 * Checks the all-project total budget report (pmba_proallbudgetallrpt), whose rows are read with
 * TestData.rows after an org filter is chosen and a search is run. In the rows checked, each row
 * joins an approval with its project, the in and out budget control records, occupied, used and
 * pre-occupied amounts, a currency and the link text 联查>>. Clicking a row's link columns records
 * list or bill forms on the view, so the tests compare form ids and linked primary keys. Several
 * tests reload TestData.root() with one record changed or removed to show the fallbacks.
 */
package kd.pmgt.pmba.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.report.ReportView;

class ProjectAllBudgetFormPluginTest {

    @BeforeEach
    void loadData() {
        // A fresh load undoes any record another test changed and reloaded.
        TestData.load();
    }

    /**
     * A null org list leaves the filter unchosen and yields all permitted orgs; otherwise a
     * comma-separated list such as "102,103" is chosen.
     */
    private static ReportView search(String orgs) {
        ReportView view = (ReportView) FormHost.open("pmba_proallbudgetallrpt", new HashMap<String, Object>());
        FormHost.chooseFilter(view, "org", orgs);
        FormHost.search(view);
        return view;
    }

    /**
     * Row ids are returned in row order, so comparisons also check ordering.
     */
    private static List<Long> ids(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Collects the linked primary keys of a list form; a shown form that is not a list fails the
     * cast.
     */
    private static List<Object> linked(FormShowParameter shown) {
        List<Object> ids = new ArrayList<>();
        for (LinkQueryPkId pkId : ((ListShowParameter) shown).getLinkQueryPkIdCollection()) {
            ids.add(pkId.getId());
        }
        return ids;
    }

    @Test
    void theReportGivesEachPermittedProjectItsTotalBudgetFigures() {
        List<DynamicObject> rows = TestData.rows(search(null));

        // the team project of org 103 too
        assertEquals(Arrays.asList(21L, 22L, 23L, 24L), ids(rows));
        DynamicObject row = rows.get(0);
        assertEquals(11L, row.getDynamicObject("pro").getPkValue());
        assertAmount("5000000", row.get("projcetbugamt"));
        assertAmount("6000000", row.get("inbudgetamt"));
        assertAmount("4500000", row.get("outbudgetamt"));
        // Here sumbudamt equals the out budget, 4500000.
        assertAmount("4500000", row.get("sumbudamt"));
        assertAmount("2000000", row.get("occupyamt"));
        assertAmount("1100000", row.get("usageamt"));
        // the out record's CNY over the in record's USD
        assertEquals("CNY", row.getDynamicObject("currency").getString("number"));
        assertEquals("联查>>", row.getString("toquery"));
        // no control records: only the link text
        assertNull(rows.get(2).get("outbudgetamt"));
        assertEquals("联查>>", rows.get(2).getString("toquery"));
    }

    @Test
    void theLinksOpenTheKanbanTheApprovalAndTheBudgetLists() {
        ReportView view = search(null);
        // Six clicks record six forms in the same order, so shown.get(i) matches the i-th field.
        for (String field : Arrays.asList("projectname", "projcetbugamt", "inbudgetamt", "outbudgetamt", "sumbudamt", "toquery")) {
            FormHost.clickLink(view, "reportlistap", field, 0);
        }
        List<FormShowParameter> shown = view.getShownForms();

        assertEquals("pmba_projectkanban", shown.get(0).getFormId());
        // Here proAppId is the Long 21.
        assertEquals(21L, shown.get(0).getCustomParam("proAppId"));
        assertEquals("pmas_pro_approval", shown.get(1).getFormId());
        assertEquals("21", shown.get(1).getPkId());
        assertEquals(OperationStatus.VIEW, shown.get(1).getStatus());
        assertEquals("pmas_inbudget", ((ListShowParameter) shown.get(2)).getBillFormId());
        assertEquals(Collections.<Object>singletonList(61L), linked(shown.get(2)));
        assertEquals("pmas_totalbudget", ((ListShowParameter) shown.get(3)).getBillFormId());
        assertEquals(Collections.<Object>singletonList(41L), linked(shown.get(3)));
        assertEquals("pmas_outbudget", ((ListShowParameter) shown.get(4)).getBillFormId());
        // Both out-budget records, 51 and 52, are linked.
        assertEquals(Arrays.<Object>asList(51L, 52L), linked(shown.get(4)));
        assertEquals("pmas_projectbudgetperform", ((ListShowParameter) shown.get(5)).getBillFormId());
        // The performance list gets the project id 11 as a custom parameter instead of linked ids.
        assertEquals(11L, shown.get(5).getCustomParam("projectId"));
    }

    @Test
    void withoutBudgetRecordsTheBudgetLinksOpenTheApproval() {
        // Org 102's only row has no budget records, so each budget link falls back to the approval
        // list for 23.
        ReportView view = search("102");
        FormHost.clickLink(view, "reportlistap", "inbudgetamt", 0);
        FormHost.clickLink(view, "reportlistap", "outbudgetamt", 0);

        for (FormShowParameter shown : view.getShownForms()) {
            assertEquals("pmas_pro_approval", ((ListShowParameter) shown).getBillFormId());
            assertEquals(Collections.<Object>singletonList(23L), linked(shown));
        }
        // Two clicks give exactly two forms, one for each click.
        assertEquals(2, view.getShownForms().size());
    }

    @Test
    void theRemainingAmountsDeductThePreOccupiedAmount() {
        DynamicObject row = TestData.rows(search("101")).get(0);

        // 4500000 - 2000000 occupied - 200000 pre-occupied
        assertAmount("2300000", row.get("resoccupyamt"));
        // 4500000 - 1100000 used - 200000 pre-occupied
        assertAmount("3200000", row.get("resusageamt"));
    }

    @Test
    void theOutRecordsCurrencyOverridesTheInRecords() {
        JSONObject root = TestData.root();
        JSONArray controls = root.getJSONObject("data").getJSONArray("pmas_totalbudgetctrl");
        // record() returns the object held in the array, so remove finds and drops control record
        // 92.
        controls.remove(TestData.record(root, "pmas_totalbudgetctrl", 92));
        TestData.load(root);

        // with the out record (CNY) gone, the in record's USD shows
        DynamicObject row = TestData.rows(search("101")).get(0);
        assertEquals("USD", row.getDynamicObject("currency").getString("number"));
        assertAmount("6000000", row.get("inbudgetamt"));
        assertNull(row.get("outbudgetamt"));
    }

    @Test
    void aRowWithoutAProjectGetsNoLinkTextAndItsClickIsRefused() {
        ReportView view = search("101");
        DynamicObject kept = TestData.rows(view).get(0);
        // The row returned by TestData.rows is the view's own data, as the fresh fetch below shows
        // the cleared link text.
        kept.set("pro", null);
        kept.set("toquery", null);

        List<DynamicObject> rows = TestData.rows(view);
        assertNull(rows.get(0).get("toquery"));
        assertEquals("联查>>", rows.get(1).getString("toquery"));
        FormHost.clickLink(view, "reportlistap", "projectname", 0);
        // A row without a project refuses the click with a tip and opens nothing.
        assertEquals(Collections.singletonList("tip: 项目数据为空，请检查项目立项对应的项目数据。"), view.getNotices());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void anOrgTheUserMayNotQueryIsDropped() {
        // Org 103 is not permitted, so choosing it alone gives no rows and with 102 it is dropped.
        assertTrue(TestData.rows(search("103")).isEmpty());
        assertEquals(Collections.singletonList(23L), ids(TestData.rows(search("102,103"))));
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale; a non-BigDecimal value fails the cast and a null value fails in
        // compareTo.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
