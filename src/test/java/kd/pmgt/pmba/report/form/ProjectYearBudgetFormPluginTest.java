/*
 * Drives the project-year budget report through FormHost against the in-memory store, which is
 * reloaded from the data file before every test, then checks four things: the filter values
 * offered and preset on open, what a search writes to the page cache, the header and tree figures
 * for one project, and the tree's footer totals. Helpers open the form, gather a filter's combo
 * values and run a one-project search. assertAmount compares amounts by value, so a difference in
 * scale does not fail a check.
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
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.report.ReportView;

class ProjectYearBudgetFormPluginTest {

    /**
     * The current calendar year, the same value TestData puts in place of {Y} in the data file, so
     * the expected years move with the clock.
     */
    private static final int Y = TestData.Y;

    @BeforeEach
    void loadData() {
        // Reloads the unmodified data file, so the records that one test edits and loads do not
        // carry over into the next test.
        TestData.load();
    }

    private static ReportView open(Map<String, Object> params) {
        return (ReportView) FormHost.open("pmba_proyearbudgetrpt", params);
    }

    /**
     * Gathers the combo values of every filter column with this field name, in the order offered;
     * an unknown field name gives an empty list, not an error.
     */
    private static List<String> offered(ReportView view, String fieldName) {
        List<String> values = new ArrayList<>();
        for (CommonFilterColumn column : view.getFilterColumns()) {
            if (column.getFieldName().equals(fieldName)) {
                for (ComboItem item : column.getComboItems()) {
                    values.add(item.getValue());
                }
            }
        }
        return values;
    }

    /**
     * Opens with no parameters, so the default project is preset first, then replaces it with the
     * given id, passed as text, before searching.
     */
    private static ReportView search(long projectId) {
        ReportView view = open(new HashMap<String, Object>());
        FormHost.chooseFilter(view, "projectfilter", String.valueOf(projectId));
        FormHost.search(view);
        return view;
    }

    @Test
    void openOffersThisYearAndTheFiveBeforeAndTheProjectsTheUserMaySee() {
        ReportView view = open(new HashMap<String, Object>());

        List<String> years = new ArrayList<>();
        // Six offsets give the years Y down to Y-5, newest first, and the year preset on open is Y
        // itself.
        for (int offset = 0; offset < 6; offset++) {
            years.add(String.valueOf(Y - offset));
        }
        assertEquals(years, offered(view, "yearfilter"));
        assertEquals(String.valueOf(Y), view.getFilterValues().get("yearfilter"));
        // own orgs' projects, the team project of another org and another cloud's project; not the disabled one
        assertEquals(Arrays.asList("11", "12", "13", "14", "15", "17"), offered(view, "projectfilter"));
        // The preset project is the first one offered, but it is held as a Long, while the combo
        // values are strings.
        assertEquals(11L, view.getFilterValues().get("projectfilter"));
    }

    @Test
    void theProjectPassedAsProIdIsPresetElseNoneWithoutProjects() {
        // A proId parameter overrides the default, so project 13 is preset instead of 11.
        assertEquals(13L, open(Collections.<String, Object>singletonMap("proId", 13L)).getFilterValues().get("projectfilter"));

        // Clears user 1's permission-org entries and every project-team record before reloading,
        // so the user can see no project at all.
        JSONObject root = TestData.root();
        TestData.record(root, "bos_user", 1).put("permorgentry", new JSONArray());
        root.getJSONObject("data").put("pmas_projectteam", new JSONArray());
        TestData.load(root);
        ReportView view = open(new HashMap<String, Object>());
        assertTrue(offered(view, "projectfilter").isEmpty());
        assertNull(view.getFilterValues().get("projectfilter"));
    }

    @Test
    void searchCachesTheOrgsAndYearAndRebuildsTheProjectList() {
        ReportView view = open(new HashMap<String, Object>());
        FormHost.chooseFilter(view, "orgfilter", "102");
        FormHost.chooseFilter(view, "yearfilter", String.valueOf(Y - 1));
        FormHost.search(view);

        // The chosen orgs are cached as bracketed list text and the year as plain text; the
        // project list then narrows to 13 and 17.
        assertEquals("[102]", view.getPageCache().get("orgid"));
        assertEquals(String.valueOf(Y - 1), view.getPageCache().get("pagecache_year"));
        assertEquals(Arrays.asList("13", "17"), offered(view, "projectfilter"));
        assertEquals(String.valueOf(Y - 1), view.getModel().getValue("budgetyear"));
    }

    @Test
    void theReportShowsTheHeaderTheRolledUpTreeAndTheTotals() {
        ReportView view = search(11L);

        assertEquals("P001", view.getModel().getValue("projectnum"));
        assertEquals(String.valueOf(Y), view.getModel().getValue("budgetyear"));
        // The approved amount is 5,000,000, while the figure for the year, 5,500,000, comes from
        // an adjustment.
        assertAmount("5000000", view.getModel().getValue("approvaamt"));
        // the latest adjustment approved before the year began
        assertAmount("5500000", view.getModel().getValue("approvalyearamt"));
        assertAmount("5500000", view.getModel().getValue("totalbudgetamt"));
        // The year's figures agree with each other: 3,000,000 budgeted minus 1,100,000 used leaves
        // the 1,900,000 checked below.
        assertAmount("3000000", view.getModel().getValue("ybudgetamt"));
        assertAmount("1100000", view.getModel().getValue("yuseamt"));
        assertAmount("1900000", view.getModel().getValue("yuseableamount"));

        // Four tree rows, with the parent item first; its budget of 2,000,000 minus 800,000 used
        // leaves 1,200,000.
        DynamicObjectCollection tree = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(4, tree.size());
        DynamicObject parent = tree.get(0);
        assertEquals("建安工程费", parent.getDynamicObject("entrybudgetitem").getString("name"));
        assertAmount("2000000", parent.get("entrybudgetamt"));
        assertAmount("800000", parent.get("entryusageamt"));
        assertAmount("1200000", parent.get("entryyearuseableamt"));
        assertAmount("700000", tree.get(1).get("entryyearuseableamt"));

        // The footer totals are formatted text with a currency sign and digit grouping; they match
        // the header's 3,000,000 and 1,900,000.
        Map<String, String> totals = ((EntryGrid) view.getControl("treeentryentity")).getFloatButtomData();
        assertEquals("¥3,000,000.00", totals.get("entrybudgetamt"));
        assertEquals("¥1,900,000.00", totals.get("entryyearuseableamt"));
    }

    @Test
    void withoutABudgetControlTheProjectBudgetItemsAreShown() {
        ReportView view = search(12L);

        // Project 12 has no budget control, so its figures come from its own budget items: the
        // first of two rows gives 5,000,000 minus 1,200,000, leaving 3,800,000.
        assertAmount("5000000", view.getModel().getValue("ybudgetamt"));
        assertAmount("1200000", view.getModel().getValue("yuseamt"));
        DynamicObjectCollection tree = view.getModel().getEntryEntity("treeentryentity");
        assertEquals(2, tree.size());
        assertAmount("5000000", tree.get(0).get("entrybudgetamt"));
        assertAmount("3800000", tree.get(0).get("entryyearuseableamt"));
    }

    @Test
    void aSearchShowsOnlyTheChosenProjectsFigures() {
        ReportView view = search(11L);
        // A second search on the same view replaces the figures of the first; project 13 has a
        // header but no total budget.
        FormHost.chooseFilter(view, "projectfilter", "13");
        FormHost.search(view);

        assertEquals("P003", view.getModel().getValue("projectnum"));
        assertNull(view.getModel().getValue("totalbudgetamt"));

        // without an approval
        FormHost.chooseFilter(view, "projectfilter", "17");
        FormHost.search(view);

        assertNull(view.getModel().getValue("projectnum"));
        assertNull(view.getModel().getValue("approvaamt"));
        assertTrue(view.getModel().getEntryEntity("treeentryentity").isEmpty());
        assertEquals("0", ((EntryGrid) view.getControl("treeentryentity")).getFloatButtomData().get("entrybudgetamt"));
        assertTrue(view.getNotices().isEmpty());
    }

    @Test
    void theOrgListIsReadBackFromThePageCache() {
        ReportView view = open(new HashMap<String, Object>());
        // The report's own plugin is the first one the view holds.
        ProjectYearBudgetFormPlugin plugin = (ProjectYearBudgetFormPlugin) view.getPlugins().get(0);

        // The cached org text is read as numbers, whether or not the ids are quoted; an empty list
        // gives no orgs.
        assertEquals(Arrays.asList(101L, 102L), plugin.getOrgsByCacheString("[101, 102]"));
        assertEquals(Arrays.asList(101L, 102L), plugin.getOrgsByCacheString("[\"101\", \"102\"]"));
        assertTrue(plugin.getOrgsByCacheString("[]").isEmpty());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 5000000 equals 5000000.00; an actual that is null or not a
        // BigDecimal ends the test with an exception instead of this message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
