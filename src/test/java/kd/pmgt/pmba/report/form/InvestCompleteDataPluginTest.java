/*
 * Exercises the investment-completion report form pmba_investcomplete through FormHost. Each test
 * starts from the TestData fixture, sometimes edited and reloaded. It opens the form and sets
 * fields, clicks buttons or sends spreadsheet events. It then checks the commands sent to the
 * spreadsheet control, the tips shown and the forms opened. The helpers keep only commands after
 * the latest rebuildSpread and turn the last updateCellValue into one pipe-joined string per row,
 * so whole rows can be compared. Amounts read in 万元 unless a unit button is clicked.
 */
package kd.pmgt.pmba.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.report.ReportShowParameter;
import kd.pmgt.pmbs.common.spread.command.CellArea;

class InvestCompleteDataPluginTest {

    /**
     * Fixture year: the form opens with its year field set to it, and every expected title is
     * built from it.
     */
    private static final int Y = TestData.Y;

    @BeforeEach
    void loadData() {
        // The default fixture is reloaded before every test, so a test's edits to a root stay
        // within that test.
        TestData.load();
    }

    private static FormView open() {
        // Opens the report with an empty parameter map; the first sheet has already been sent when
        // this returns, so tests read it without searching.
        return FormHost.open("pmba_investcomplete", new HashMap<String, Object>());
    }

    /**
     * Expected sheet title for a year, a month-day range and a unit; title(Y, "03-01", "03-31",
     * "万元") reads Y-03-01至Y-03-31投资完成情况表（万元）, with Y's digits in place.
     */
    private static String title(int year, String from, String to, String unit) {
        return year + "-" + from + "至" + year + "-" + to + "投资完成情况表（" + unit + "）";
    }

    /** The arguments of the commands of this name sent since the last rebuildSpread. */
    private static List<Object[]> commands(FormView view, String methodName) {
        // Each recorded command is an array with the method name at index 1 and its argument array
        // at index 2. A rebuildSpread empties the list, so only matches after the latest rebuild
        // remain. A name never sent yields an empty list.
        List<Object[]> found = new ArrayList<>();
        for (Object[] command : view.getClientCommands()) {
            if ("rebuildSpread".equals(command[1])) {
                found.clear();
            }
            if (methodName.equals(command[1])) {
                found.add((Object[]) command[2]);
            }
        }
        return found;
    }

    private static Object[] command(FormView view, String methodName) {
        List<Object[]> found = commands(view, methodName);
        // Takes the latest match; with none, get(-1) throws and the test fails.
        return found.get(found.size() - 1);
    }

    /** The sheet's rows, their cells joined with "|", amounts without trailing zeros. */
    private static List<String> sheet(FormView view) {
        List<String> rows = new ArrayList<>();
        // Cells are read in the order sent. A cell for an existing row is appended to that row's
        // string after a "|", and a cell for the next row starts a new string. A row further ahead
        // makes add throw. For example, cells (0,0,a), (0,1,b), (1,0,c) give [a|b, c].
        for (Object item : (List<?>) command(view, "updateCellValue")[0]) {
            JSONObject cell = (JSONObject) item;
            Object value = cell.get("v");
            // 420.0000 prints as 420 and 0.4900 as 0.49, never in exponent form; values that are
            // not BigDecimal go through String.valueOf.
            String text = value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
            int row = cell.getIntValue("r");
            rows.add(row, row < rows.size() ? rows.remove(row) + "|" + text : text);
        }
        return rows;
    }

    private static void select(FormView view, int row, int endRow) {
        // Both columns are fixed at 0, since SpreadBasePlugin keeps only startRow and endRow.
        FormHost.sendCustomEvent(view, "spreadap", "selectionChanged", "{\"startRow\":" + row + ",\"startCol\":0,\"endRow\":" + endRow + ",\"endCol\":0}");
    }

    private static void menuDetail(FormView view, int row) {
        select(view, row, row);
        // The key getDetailData makes SpreadBasePlugin invoke the plugin's public
        // getDetailData(Object) with this JSON string as its argument.
        FormHost.sendCustomEvent(view, "spreadap", "contextMenuClick", "{\"key\":\"getDetailData\"}");
    }

    private static void assertDetailShown(FormView view, String ids, int year, String unit) {
        // Only the most recently shown form is checked; its custom query parameters must be the
        // comma-joined approval ids, the year as a number and the unit button key.
        ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("pmba_investprogressdetail", shown.getFormId());
        Map<String, Object> params = shown.getQueryParam().getCustomParam();
        assertEquals(Arrays.<Object>asList(ids, year, unit), Arrays.asList(params.get("investcomplete"), params.get("year"), params.get("dataunit")));
    }

    /** The first styles sent (title, header rows, org rows), each as its rows and its style. */
    private static List<String> rowStyles(FormView view) {
        List<String> styles = new ArrayList<>();
        // Only the first setCellStyle after the latest rebuild is read. Each entry is reduced to
        // the starting row of each of its areas plus its style JSON, so columns and area sizes are
        // not compared.
        for (Object item : (List<?>) commands(view, "setCellStyle").get(0)[0]) {
            List<Integer> rows = new ArrayList<>();
            for (Object area : ((JSONObject) item).getJSONArray("range")) {
                rows.add(((JSONObject) area).getInteger("row"));
            }
            styles.add(rows + " " + ((JSONObject) item).getJSONObject("style"));
        }
        return styles;
    }

    private static Object area(int row, int col, int rowCount, int colCount) {
        // Runs the area through the same JSON.toJSON as SpreadContainer, so containsAll compares
        // like with like.
        return JSON.toJSON(new CellArea(row, col, rowCount, colCount));
    }

    @Test
    void openPresetsStatusYearAndLoginOrgAndBuildsTheSheetWithItsSections() {
        FormView view = open();

        // The form opens with the project status numbered 02, year Y and only login org 101
        // selected, and it shows no tip.
        assertEquals("02", ((DynamicObject) view.getModel().getValue("projectstatus")).getString("number"));
        assertEquals(Y, ((Date) view.getModel().getValue("year")).toInstant().atZone(ZoneId.systemDefault()).getYear());
        DynamicObjectCollection orgs = (DynamicObjectCollection) view.getModel().getValue("org");
        assertEquals(1, orgs.size());
        assertEquals(101L, orgs.get(0).get("fbasedataid_id"));
        assertTrue(view.getNotices().isEmpty());

        List<String> sheet = sheet(view);
        // 16 rows: title, header, the org's totals row, then five sections of data rows, each
        // closed by its 合计 row at rows 5, 8, 10, 13 and 15.
        assertEquals(16, sheet.size());
        // Row 0 holds the title in each of its seven cells.
        assertEquals(String.join("|", Collections.nCopies(7, title(Y, "01-01", "12-31", "万元"))), sheet.get(0));
        assertEquals("分类I级|分类II级|分类III级|分类III级|本年度计划投资额|本年度投资完成额|上年同期投资完成额|关联项目立项id", sheet.get(1));
        // plan 1,000,000 + 200,000 claimed (21) and 3,000,000 from approval 22; done 720,000 + 600,000; 440,000 a year before
        assertEquals("上海公司|上海公司|上海公司|上海公司|420|132|44", sheet.get(2));
        // Data rows carry an eighth cell with the approval ids behind them; the org row has no
        // such cell.
        assertEquals("按投资地域分|境内|境内|境内|420|132|44|21,22", sheet.get(9));
        // 21's kind 住宅 is counted under its top kind 房建工程
        assertEquals("按投资类别分|房建工程|房建工程|房建工程|420|132|44|21,22", sheet.get(14));
        // Each section spreads the same approvals over its rows, so every 合计 row equals the org's
        // totals.
        String[] sections = {"按产业类别分", "按投资领域分", "按投资地域分", "按投资阶段分", "按投资类别分"};
        int[] sumRows = {5, 8, 10, 13, 15};
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sections[i] + "|合计|合计|合计|420|132|44", sheet.get(sumRows[i]));
        }
    }

    @Test
    void theSheetIsMergedStyledLockedWithTheIdColumnHiddenAndOneMenuItem() {
        FormView view = open();

        // title, org and sum rows have seven cells, header and data rows eight: the sheet has eight columns, the last hidden
        assertEquals(Arrays.<Object>asList(0, "sheet1", 16, 8), Arrays.asList(command(view, "addSheets")));
        // Index 7, the approval-id column, is hidden.
        assertEquals(Arrays.<Object>asList(Collections.singletonList(7), false), Arrays.asList(command(view, "setColumnsVisible")));
        List<?> spans = (List<?>) command(view, "setSpan")[0];
        // the title across its seven cells, the org name across four, a section's label down its rows, 合计 across three
        assertTrue(spans.containsAll(Arrays.asList(area(0, 0, 1, 7), area(2, 0, 1, 4), area(3, 0, 3, 1), area(5, 1, 1, 3))), spans.toString());
        // Row 0 gets an empty style, and rows 1 and 2 get a background colour each.
        assertEquals(Arrays.asList("[0] {}", "[1] {\"bkc\":\"#98F5FF\"}", "[2] {\"bkc\":\"#FFFF00\"}"), rowStyles(view));
        assertEquals(Collections.singletonList("sheet1"), command(view, "lockSheets")[0]);
        // every built-in menu item hidden, and one added
        assertEquals(14, ((List<?>) command(view, "hideContextMenuItemsByKey")[0]).size());
        assertEquals(1, commands(view, "addContextMenuItems").size());
        // Only the key and text are compared; subList drops the work-area argument.
        assertEquals(Arrays.asList("getDetailData", "详细数据"), Arrays.asList(command(view, "addContextMenuItems")).subList(0, 2));
    }

    @Test
    void openTipsWhenTheLoginOrgIsNotPermittedAndLeavesTheOrgEmpty() {
        JSONObject root = TestData.root();
        // Login org 103 is one the default user may not view, so the tip appears and org stays
        // empty.
        root.getJSONObject("context").put("orgId", 103);
        TestData.load(root);
        FormView view = open();

        assertEquals(Collections.singletonList("tip: 当前组织无“投资完成情况表”查看权限，请重新选择组织或授权。"), view.getNotices());
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("org")).isEmpty());
        // With no org, the sheet is only its title row.
        assertEquals(1, sheet(view).size());

        // with permission on all orgs the login org is permitted, and the picker offers every org
        TestData.record(root, "bos_user", 1).put("allorgperm", true);
        // The reload replaces the fixture, so the form is reopened to see the change.
        TestData.load(root);
        view = open();

        assertTrue(view.getNotices().isEmpty());
        assertEquals(103L, ((DynamicObjectCollection) view.getModel().getValue("org")).get(0).get("fbasedataid_id"));
        // Four orgs, one more than the three the default user is offered in
        // theOrgPickerOffersOnlyPermittedOrgs.
        assertEquals(4, FormHost.openPicker(view, "org").size());
    }

    @Test
    void searchRebuildsTheSheetForTheOrgsYearMonthsAndStatusChosen() {
        JSONObject root = TestData.root();
        // Approvals 21 and 23 get status 3, the status chosen below, so 22 with its own status is
        // left out of the rows.
        TestData.record(root, "pmas_pro_approval", 21).put("prostatus", 3);
        TestData.record(root, "pmas_pro_approval", 23).put("prostatus", 3);
        TestData.load(root);
        FormView view = open();
        // Several orgs are set as comma-joined ids, and each gets its own block of rows.
        FormHost.setValue(view, "org", "101,102");
        FormHost.setValue(view, "year", (Y - 1) + "-01-01");
        FormHost.setValue(view, "startmonth", "3");
        // Start and end month 3 narrow the range to 03-01 through 03-31 of year Y - 1.
        FormHost.setValue(view, "endmonth", "3");
        FormHost.setValue(view, "projectstatus", "3");
        FormHost.operate(view, "search");

        List<String> sheet = sheet(view);
        // 25 rows: the first org's block starts at row 1 and the second org's block at row 13, its
        // totals at row 14.
        assertEquals(25, sheet.size());
        assertTrue(sheet.get(0).startsWith(title(Y - 1, "03-01", "03-31", "万元") + "|"));
        // 21 alone: its approval's year budget, and the payment and cost split of March last year
        assertEquals("上海公司|上海公司|上海公司|上海公司|120|44|0", sheet.get(2));
        assertEquals("按投资地域分|境内|境内|境内|120|44|0|21", sheet.get(7));
        // The second org's totals are zero, yet its 境外 row at 19 still names approval 23.
        assertEquals("杭州公司|杭州公司|杭州公司|杭州公司|0|0|0", sheet.get(14));
        assertEquals("按投资地域分|境外|境外|境外|0|0|0|23", sheet.get(19));
    }

    @Test
    void aStartMonthAfterTheEndMonthOrTheReverseIsPutBackWithATip() {
        FormView view = open();
        // End month 3 below start month 4 is refused with the first tip, and start month 6 above
        // end month 5 with the second; each field returns to its prior value.
        FormHost.setValue(view, "startmonth", "4");
        FormHost.setValue(view, "endmonth", "5");
        FormHost.setValue(view, "endmonth", "3");
        FormHost.setValue(view, "startmonth", "6");

        assertEquals(Arrays.asList("tip: 结束月份不能小于起始月份。", "tip: “起始月份”不能大于“结束月份”。"), view.getNotices());
        assertEquals("4", view.getModel().getValue("startmonth"));
        assertEquals("5", view.getModel().getValue("endmonth"));
        FormHost.operate(view, "search");
        List<String> sheet = sheet(view);
        assertTrue(sheet.get(0).startsWith(title(Y, "04-01", "05-31", "万元") + "|"));
        // the bills of March and the cost split of June fall outside
        assertEquals("上海公司|上海公司|上海公司|上海公司|420|0|0", sheet.get(2));
    }

    @Test
    void aUnitButtonRebuildsTheSheetInThatUnit() {
        FormView view = open();
        // btn_unit1 selects 元, so amounts are shown without dividing.
        FormHost.clickItem(view, "btn_unit1");

        assertEquals("元", view.getControlMetadata("dataunit").get("text"));
        List<String> sheet = sheet(view);
        assertTrue(sheet.get(0).startsWith(title(Y, "01-01", "12-31", "元") + "|"));
        // These are the default totals of 420, 132 and 44 万元 multiplied by 10,000.
        assertEquals("上海公司|上海公司|上海公司|上海公司|4200000|1320000|440000", sheet.get(2));
    }

    @Test
    void detailOpensTheProgressDetailForTheRowsApprovalsYearAndUnit() {
        FormView view = open();
        // Row 9 is the 按投资地域分 row backed by approvals 21 and 22; btn_unit4 is the unit key the
        // form opens with, matching the 万元 title.
        menuDetail(view, 9);
        assertDetailShown(view, "21,22", Y, "btn_unit4");

        // Changing the year and unit rebuilds the sheet with other rows, so the row below is found
        // by its full text.
        FormHost.setValue(view, "year", (Y - 1) + "-01-01");
        FormHost.clickItem(view, "btn_unit1");
        // In 元 for year Y - 1, this row shows 1,200,000 planned and 440,000 done for approval 21
        // alone.
        int row = sheet(view).indexOf("按产业类别分|主业投资|制造业|汽车制造|1200000|440000|0|21");
        select(view, row, row);
        // A double click on a locked cell of the selected row opens the same detail as the menu
        // item.
        FormHost.sendCustomEvent(view, "spreadap", "doubleClickLockedCell", "{\"row\":" + row + ",\"col\":1}");
        assertDetailShown(view, "21", Y - 1, "btn_unit1");
        // One form was shown per request, and neither request raised a tip.
        assertEquals(2, view.getShownForms().size());
        assertTrue(view.getNotices().isEmpty());
    }

    @Test
    void detailIsRefusedForARangeOfRowsAndForTheTitleHeaderOrgAndSumRows() {
        FormView view = open();
        // A two-row selection is refused with the first tip.
        select(view, 3, 4);
        FormHost.sendCustomEvent(view, "spreadap", "contextMenuClick", "{\"key\":\"getDetailData\"}");
        // Rows 0, 1, 2 and 5 are the title, header, org and first 合计 rows, and each is refused
        // with the second tip.
        menuDetail(view, 0);
        menuDetail(view, 1);
        menuDetail(view, 2);
        menuDetail(view, 5);

        assertEquals(Arrays.asList("tip: 请选择一行数据查看详情。", "tip: 无法查看该行数据详情。", "tip: 无法查看该行数据详情。",
                "tip: 无法查看该行数据详情。", "tip: 无法查看该行数据详情。"), view.getNotices());
        assertTrue(view.getShownForms().isEmpty());
    }

    @Test
    void exportSendsTheSheetAsAnExcelFileNamedAfterItsTitle() {
        FormView view = open();
        // btn_unit3 selects 千元, which then shows in the file name.
        FormHost.clickItem(view, "btn_unit3");
        FormHost.operate(view, "export");

        // The exported file name equals the sheet title.
        assertEquals(title(Y, "01-01", "12-31", "千元"), command(view, "exportExcelFile")[0]);
    }

    @Test
    void theOrgPickerOffersOnlyPermittedOrgs() {
        List<Long> offered = new ArrayList<>();
        for (DynamicObject org : FormHost.openPicker(open(), "org")) {
            offered.add(org.getLong("id"));
        }
        // Only the three orgs the default user is permitted appear, in this order.
        assertEquals(Arrays.asList(100L, 101L, 102L), offered);

        // without any permitted org the picker offers none
        JSONObject root = TestData.root();
        // Removing the user's permorgentry records leaves no permitted org.
        TestData.record(root, "bos_user", 1).remove("permorgentry");
        TestData.load(root);
        assertTrue(FormHost.openPicker(open(), "org").isEmpty());
    }

    @Test
    void aThirdLevelIndustryIsCountedUnderItsSecondAndFirstLevels() {
        JSONObject root = TestData.root();
        // 22 moves to the second level 汽车制造 itself, beside 21's third level 新能源汽车
        TestData.record(root, "pmas_pro_approval", 22).put("industrykind", 2);
        TestData.record(root, "pmas_pro_approval", 22).put("investkind", "1");
        TestData.load(root);
        List<String> sheet = sheet(open());

        // Both approvals now share one row under 汽车制造, so the section's 合计 moves up to row 4.
        assertEquals("按产业类别分|主业投资|制造业|汽车制造|420|132|44|21,22", sheet.get(3));
        assertEquals("按产业类别分|合计|合计|合计|420|132|44", sheet.get(4));
    }

    @Test
    void sumRowsAreRoundedFromTheRawTotals() {
        JSONObject root = TestData.root();
        // Plan 241's approved amount becomes 4,949 and the claim table is emptied, while approval
        // 22's year budget becomes 4,949, so rows 3 and 4 each plan 4,949 yuan.
        TestData.record(root, "pmim_aunualinvestplan", 241).getJSONArray("inventry").getJSONObject(0).put("inventry_approveamt", 4949);
        root.getJSONObject("data").put("pmim_investplanclaim", new JSONArray());
        TestData.record(root, "pmas_pro_approval", 22).put("proyearbudgetamt", 4949);
        TestData.load(root);
        List<String> sheet = sheet(open());

        // 4,949 yuan is 0.49 in 万元 in each row; 9,898 is 0.99
        assertTrue(sheet.get(3).contains("|0.49|"));
        assertTrue(sheet.get(4).contains("|0.49|"));
        // Rounding each row first would give 0.49 + 0.49 = 0.98; the 合计 and org rows show 0.99,
        // which is the raw 9,898 yuan rounded once.
        assertEquals("按产业类别分|合计|合计|合计|0.99|132|44", sheet.get(5));
        assertEquals("上海公司|上海公司|上海公司|上海公司|0.99|132|44", sheet.get(2));
    }

    @Test
    void anOrgWithoutApprovalsHasOnlyItsHeaderAndAZeroTotalsRow() {
        FormView view = open();
        // Each org block opens with a header row and the org's totals row; org 100 has no
        // approvals, so nothing follows its totals, and org 102's header comes next at row 3.
        FormHost.setValue(view, "org", "100,102");
        FormHost.operate(view, "search");

        List<String> sheet = sheet(view);
        // 15 rows: the title, org 100's header and totals rows, then org 102's header and totals
        // rows and its ten section rows.
        assertEquals(15, sheet.size());
        assertEquals("华东集团|华东集团|华东集团|华东集团|0|0|0", sheet.get(2));
        assertTrue(sheet.get(3).startsWith("分类I级|"));
        assertEquals("杭州公司|杭州公司|杭州公司|杭州公司|80|15|0", sheet.get(4));
        // One style entry covers the header rows 1 and 3 of both blocks, and another covers the
        // totals rows 2 and 4.
        assertEquals(Arrays.asList("[0] {}", "[1, 3] {\"bkc\":\"#98F5FF\"}", "[2, 4] {\"bkc\":\"#FFFF00\"}"), rowStyles(view));
    }
}
