/*
 * Tests the yearly budget summary report (pmba_proyearbudgetallrpt): its year, org, kind and
 * status filters, the per-approval year amounts, and the forms a row's links open. A search stores
 * the chosen year under the page cache key pagecache_year, and opening with a yearfilter parameter
 * presets that year; a year outside the six offered gives a message. In the rows checked, year
 * amounts come from the project's year control record when there is one, else from its budget
 * items, else zero. Usable equals budget less used.
 */
package kd.pmgt.pmba.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

class ProjectYearBudgetAllFormPluginTest {

    private static final int Y = TestData.Y;

    @BeforeEach
    void loadData() {
        // Reloading undoes the records other tests changed.
        TestData.load();
    }

    /**
     * The map is passed as the form's open parameters; a yearfilter entry presets the year filter.
     */
    private static ReportView open(Map<String, Object> params) {
        return (ReportView) FormHost.open("pmba_proyearbudgetallrpt", params);
    }

    /**
     * Each call opens a new view, chooses one filter value, searches and returns the report rows.
     */
    private static List<DynamicObject> search(String filter, String text) {
        ReportView view = open(new HashMap<String, Object>());
        FormHost.chooseFilter(view, filter, text);
        FormHost.search(view);
        return TestData.rows(view);
    }

    private static List<Long> approvalIds(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("approvalid"));
        }
        return ids;
    }

    @Test
    void theYearFilterOffersSixYearsDefaultsToTheCachedYearAndSearchCachesTheChoice() {
        ReportView view = open(new HashMap<String, Object>());
        List<String> years = new ArrayList<>();
        for (CommonFilterColumn column : view.getFilterColumns()) {
            if (column.getFieldName().equals("yearfilter")) {
                for (ComboItem item : column.getComboItems()) {
                    years.add(item.getValue());
                }
            }
        }
        // Six years, newest first, from Y down to Y - 5.
        assertEquals(Arrays.asList(String.valueOf(Y), String.valueOf(Y - 1), String.valueOf(Y - 2), String.valueOf(Y - 3),
                String.valueOf(Y - 4), String.valueOf(Y - 5)), years);
        assertEquals(String.valueOf(Y), view.getFilterValues().get("yearfilter"));

        FormHost.chooseFilter(view, "yearfilter", String.valueOf(Y - 1));
        FormHost.search(view);
        // The search stores the chosen year in the page cache.
        assertEquals(String.valueOf(Y - 1), view.getPageCache().get("pagecache_year"));
        DynamicObject row = TestData.rows(view).get(0);
        assertEquals(String.valueOf(Y - 1), row.getString("yearbudget"));
        // the budgets are all of this year
        assertAmount("0", row.get("yearbudgetamount"));

        // A yearfilter parameter of Y - 2 becomes the filter default.
        ReportView cached = open(Collections.<String, Object>singletonMap("yearfilter", Y - 2));
        assertEquals(String.valueOf(Y - 2), cached.getFilterValues().get("yearfilter"));
    }

    @Test
    void theReportListsCheckedApprovalsOfPermittedProjectsWithTheYearsAmounts() {
        ReportView view = open(new HashMap<String, Object>());
        FormHost.search(view);
        List<DynamicObject> rows = TestData.rows(view);

        // the team project of org 103 too
        assertEquals(Arrays.asList(21L, 22L, 23L, 24L), approvalIds(rows));
        DynamicObject row = rows.get(0);
        assertEquals(11L, row.getDynamicObject("project").getPkValue());
        assertAmount("5000000", row.get("approvalamount"));
        assertEquals(String.valueOf(Y), row.getString("yearbudget"));
        assertAmount("3000000", row.get("yearbudgetamount"));
        assertAmount("1100000", row.get("yearusedamount"));
        // 3000000 - 1100000 = 1900000.
        assertAmount("1900000", row.get("yearuseableamount"));
        assertEquals("联查>>", row.getString("joinsearch"));
        // A normal search gives no notice.
        assertTrue(view.getNotices().isEmpty());
    }

    @Test
    void theLinksOpenTheKanbanTheApprovalTheYearsBudgetsAndTheDetailReport() {
        ReportView view = open(new HashMap<String, Object>());
        FormHost.search(view);
        FormHost.clickLink(view, "reportlistap", "projectname", 0);
        FormHost.clickLink(view, "reportlistap", "approvalamount", 0);
        FormHost.clickLink(view, "reportlistap", "yearbudgetamount", 0);
        FormHost.clickLink(view, "reportlistap", "joinsearch", 0);
        List<FormShowParameter> shown = view.getShownForms();

        assertEquals("pmba_projectkanban", shown.get(0).getFormId());
        assertEquals(21L, shown.get(0).getCustomParam("proAppId"));
        assertEquals("pmas_pro_approval", shown.get(1).getFormId());
        assertEquals("21", shown.get(1).getPkId());
        assertEquals(OperationStatus.VIEW, shown.get(1).getStatus());
        ListShowParameter budgets = (ListShowParameter) shown.get(2);
        assertEquals("pmas_outbudget", budgets.getBillFormId());
        List<Object> budgetIds = new ArrayList<>();
        for (LinkQueryPkId pkId : budgets.getLinkQueryPkIdCollection()) {
            budgetIds.add(pkId.getId());
        }
        // Both out-budget records, 51 and 52, are linked.
        assertEquals(Arrays.<Object>asList(51L, 52L), budgetIds);
        ReportShowParameter detail = (ReportShowParameter) shown.get(3);
        assertEquals("pmba_proyearbudgetrpt", detail.getFormId());

        // Opening the recorded detail parameter presets project 11, so the follow-up search shows
        // P001.
        ReportView followed = (ReportView) FormHost.open(detail);
        assertEquals(11L, followed.getFilterValues().get("projectfilter"));
        FormHost.search(followed);
        assertEquals("P001", followed.getModel().getValue("projectnum"));
    }

    @Test
    void onlyThePermittedOrgsChosenAreQueriedAndNoneLeftGivesNoRows() {
        // Org 103 alone is not permitted and gives no rows; in "101,103" it is dropped.
        assertTrue(search("orgfilter", "103").isEmpty());
        assertEquals(Collections.singletonList(23L), approvalIds(search("orgfilter", "102")));
        assertEquals(Arrays.asList(21L, 22L), approvalIds(search("orgfilter", "101,103")));
    }

    @Test
    void theKindOrStatusChosenNarrowsTheRows() {
        // Kind 3 keeps approvals 23 and 24.
        assertEquals(Arrays.asList(23L, 24L), approvalIds(search("kind", "3")));

        JSONObject root = TestData.root();
        // Giving approval 22 status 3 makes it the only match for that status.
        TestData.record(root, "pmas_pro_approval", 22).put("prostatus", 3);
        TestData.load(root);
        assertEquals(Collections.singletonList(22L), approvalIds(search("prostatus", "3")));
    }

    @Test
    void withoutAControlRecordTheBudgetItemsGiveTheAmountsElseZeros() {
        List<DynamicObject> rows = search("orgfilter", "101,102");

        // project 12's items; project 11's control record wins over its items (4500000)
        assertAmount("5000000", rows.get(1).get("yearbudgetamount"));
        assertAmount("1200000", rows.get(1).get("yearusedamount"));
        // 5000000 - 1200000 = 3800000.
        assertAmount("3800000", rows.get(1).get("yearuseableamount"));
        // project 13 has a budget of the year but neither control record nor items
        assertAmount("0", rows.get(2).get("yearbudgetamount"));
        assertAmount("0", rows.get(2).get("yearusedamount"));
        assertAmount("0", rows.get(2).get("yearuseableamount"));

        // with no control record at all, every project falls back to its items
        JSONObject root = TestData.root();
        // An empty array replaces every year control record.
        root.getJSONObject("data").put("pmas_ybudgetctrl", new JSONArray());
        TestData.load(root);
        rows = search("orgfilter", "101,102");
        assertAmount("4500000", rows.get(0).get("yearbudgetamount"));
        // From the items: 4500000 - 2900000, so the items' used amount is 1600000.
        assertAmount("2900000", rows.get(0).get("yearuseableamount"));
        assertAmount("5000000", rows.get(1).get("yearbudgetamount"));
    }

    @Test
    void aCachedYearOutsideTheSixOfferedStopsWithTheMessage() {
        // Y - 6 is one past the oldest offered year, so the open stops with the message.
        ReportView view = open(Collections.<String, Object>singletonMap("yearfilter", Y - 6));

        assertEquals(Collections.singletonList("message: 只支持当前年度及前五年的投资项目完成情况明细查询。"), view.getNotices());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale; a non-BigDecimal value fails the cast and a null value fails in
        // compareTo.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
