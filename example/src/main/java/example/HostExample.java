/*
 * Replays a script of commands against forms held in memory and prints, after each step, what a
 * user would now see. main loads the store once, then hands each non-blank line not starting with
 * # to run, which dispatches on the first word to one FormHost call followed by one of the
 * printers. The static view field is the form every later command acts on, and open and follow
 * replace it through show. seenNotices and seenForms count how much of that view's notice and
 * shown-form lists is already printed, so printNews prints only additions, and show resets both
 * when the view changes.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.FormView;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.MemoryStore;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

/**
 * Plays the host's part: reads a data file, then one command a line from standard input, drives
 * the forms as a user would, and prints what the user would see. Commands:
 * open FORMID [name=value ...] | set FIELD VALUE | filter FIELD VALUE | search | link GRID FIELD ROW |
 * item KEY | op KEY | picker FIELD | select ROW COL [ENDROW ENDCOL] | menu KEY | dblclick ROW COL | follow
 */
public class HostExample {

    /**
     * Current form, null until the first open and replaced on each open or follow.
     */
    private static FormView view;
    /**
     * Index of the first notice of view not yet printed; printNews advances it and show sets it
     * back to 0.
     */
    private static int seenNotices;
    private static int seenForms;

    /**
     * args[0] is the data file path. Commands come from standard input as UTF-8 until end of
     * stream; a RuntimeException from one command is printed as failed and the loop moves on, so
     * later lines still run.
     */
    public static void main(String[] args) throws Exception {
        MemoryStore.load(Paths.get(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // The # test runs on the untrimmed line, so only a # in the first column marks a
            // comment.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // Splits on runs of whitespace after trim, so "set  a   b" gives [set, a, b]; a
                // missing argument word surfaces as an index exception that main prints.
                run(line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("  failed: " + e);
            }
        }
    }

    /**
     * Every case except open and the default reads view. State-changing commands print news or the
     * whole form afterwards, while filter and select print nothing.
     */
    private static void run(String[] words) {
        switch (words[0]) {
            case "open":
                Map<String, Object> params = new LinkedHashMap<>();
                // Words from index 2 are name=value pairs split at the first =; an all-digit value
                // becomes a Long and anything else stays a String, so "org=100 mode=edit" gives
                // org 100L and mode "edit". A word without = throws on pair[1], digits beyond the
                // long range throw NumberFormatException, and a repeated name keeps its last
                // value.
                for (String param : Arrays.copyOfRange(words, 2, words.length)) {
                    String[] pair = param.split("=", 2);
                    params.put(pair[0], pair[1].matches("\\d+") ? Long.valueOf(pair[1]) : pair[1]);
                }
                show(FormHost.open(words[1], params));
                break;
            case "follow":
                // Opens the form the current view showed most recently, the last entry of
                // getShownForms; with none shown the index is -1 and get throws.
                show(FormHost.open(view.getShownForms().get(view.getShownForms().size() - 1)));
                break;
            case "set":
                // With no value word, null is passed.
                FormHost.setValue(view, words[1], words.length > 2 ? words[2] : null);
                printNews();
                break;
            case "filter":
                // Casts to ReportView, so on any other form this fails with ClassCastException;
                // nothing is printed until a later command prints the form.
                FormHost.chooseFilter((ReportView) view, words[1], words.length > 2 ? words[2] : null);
                break;
            case "search":
                FormHost.search((ReportView) view);
                printForm();
                break;
            case "link":
                FormHost.clickLink(view, words[1], words[2], Integer.parseInt(words[3]));
                printNews();
                break;
            case "item":
                FormHost.clickItem(view, words[1]);
                printForm();
                break;
            case "op":
                FormHost.operate(view, words[1]);
                printForm();
                break;
            case "picker":
                for (DynamicObject record : FormHost.openPicker(view, words[1])) {
                    System.out.println("  offered: " + text(record));
                }
                break;
            case "select":
                // With only ROW COL the end equals the start, so "select 2 3" sends
                // {"startRow":2,"startCol":3,"endRow":2,"endCol":3}; with ENDROW ENDCOL a range is
                // sent. The words go into the JSON unquoted, so they must be numbers.
                String end = words.length > 4 ? ",\"endRow\":" + words[3] + ",\"endCol\":" + words[4]
                        : ",\"endRow\":" + words[1] + ",\"endCol\":" + words[2];
                FormHost.sendCustomEvent(view, "spreadap", "selectionChanged", "{\"startRow\":" + words[1] + ",\"startCol\":" + words[2] + end + "}");
                break;
            case "menu":
                FormHost.sendCustomEvent(view, "spreadap", "contextMenuClick", "{\"key\":\"" + words[1] + "\"}");
                printNews();
                break;
            case "dblclick":
                // A selectionChanged for the same single cell is sent first, so the form's
                // selection matches the cell before doubleClickLockedCell arrives.
                FormHost.sendCustomEvent(view, "spreadap", "selectionChanged",
                        "{\"startRow\":" + words[1] + ",\"startCol\":" + words[2] + ",\"endRow\":" + words[1] + ",\"endCol\":" + words[2] + "}");
                FormHost.sendCustomEvent(view, "spreadap", "doubleClickLockedCell", "{\"row\":" + words[1] + ",\"col\":" + words[2] + "}");
                printNews();
                break;
            default:
                System.out.println("  unknown command");
        }
    }

    /**
     * Both counters reset because they index into the previous view's lists; the new view's
     * existing notices and shown forms then print from the start in printForm.
     */
    private static void show(FormView opened) {
        view = opened;
        seenNotices = 0;
        seenForms = 0;
        System.out.println("  form " + view.getEntityId() + " (" + view.getFormShowParameter().getFormName() + ")");
        printForm();
    }

    /**
     * Prints news first, then report filters with combo items as value:caption pairs and current
     * filter values, the dataunit toolbar text, header fields, report rows, each non-empty entry
     * with its totals, and last the spreadsheet.
     */
    private static void printForm() {
        printNews();
        if (view instanceof ReportView) {
            for (CommonFilterColumn column : ((ReportView) view).getFilterColumns()) {
                if (column.getComboItems() != null) {
                    StringBuilder items = new StringBuilder();
                    for (ComboItem item : column.getComboItems()) {
                        items.append(' ').append(item.getValue()).append(':').append(item.getCaption());
                    }
                    System.out.println("  filter " + column.getFieldName() + " offers" + items);
                }
            }
            System.out.println("  filter values: " + ((ReportView) view).getFilterValues());
        }
        Map<String, Object> unit = view.getControlMetadata("dataunit");
        if (unit != null) {
            System.out.println("  toolbar dataunit: " + unit.get("text"));
        }
        DynamicObject data = view.getModel().getDataEntity();
        StringBuilder header = new StringBuilder();
        for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
            Object value = data.get(property.getName());
            if (!DynamicProperty.ENTRY.equals(property.getKind()) && value != null && !"id".equals(property.getName())) {
                header.append(' ').append(property.getName()).append('=').append(text(value));
            }
        }
        if (header.length() > 0) {
            System.out.println("  fields:" + header);
        }
        ReportList list = view.getControl("reportlistap");
        if (list != null && list.getReportModel() != null) {
            ReportListModel model = (ReportListModel) list.getReportModel();
            // The count covers all rows while the loop lists only the first FormHost.PAGE_SIZE
            // from row 0.
            System.out.println("  report rows: " + model.getRowCount() + (((ReportView) view).isTreeReportList() ? " (tree)" : ""));
            for (DynamicObject row : model.getRowData(0, FormHost.PAGE_SIZE)) {
                System.out.println("    " + fields(row));
            }
        }
        for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
            if (DynamicProperty.ENTRY.equals(property.getKind()) && !data.getDynamicObjectCollection(property.getName()).isEmpty()) {
                System.out.println("  entry " + property.getName() + ":");
                for (DynamicObject row : data.getDynamicObjectCollection(property.getName())) {
                    System.out.println("    " + fields(row));
                }
                EntryGrid grid = view.getControl(property.getName());
                if (grid.getFloatButtomData() != null) {
                    System.out.println("    totals: " + new TreeMap<>(grid.getFloatButtomData()));
                }
            }
        }
        printSheet();
    }

    /**
     * Prints only notices and shown forms past the counters and moves the counters up, so each is
     * printed once per view however often this runs.
     */
    private static void printNews() {
        List<String> notices = view.getNotices();
        for (; seenNotices < notices.size(); seenNotices++) {
            System.out.println("  " + notices.get(seenNotices));
        }
        List<FormShowParameter> forms = view.getShownForms();
        for (; seenForms < forms.size(); seenForms++) {
            FormShowParameter form = forms.get(seenForms);
            StringBuilder shown = new StringBuilder("  shown: ");
            if (form instanceof ListShowParameter) {
                ListShowParameter list = (ListShowParameter) form;
                shown.append("list of ").append(list.getBillFormId());
                if (list.getLinkQueryPkIdCollection() != null) {
                    shown.append(" records");
                    for (LinkQueryPkId id : list.getLinkQueryPkIdCollection()) {
                        shown.append(' ').append(id.getId());
                    }
                }
            } else {
                shown.append(form.getFormId());
                if (form.getPkId() != null) {
                    shown.append(" record ").append(form.getPkId());
                }
            }
            shown.append(" status ").append(form.getStatus()).append(" in ").append(form.getOpenStyle().getShowType());
            if (!form.getCustomParams().isEmpty()) {
                shown.append(" params ").append(form.getCustomParams());
            }
            if (form instanceof ReportShowParameter && ((ReportShowParameter) form).getQueryParam() != null) {
                shown.append(" query params ").append(((ReportShowParameter) form).getQueryParam().getCustomParam());
            }
            System.out.println(shown);
        }
    }

    /**
     * Finds the last rebuildSpread among the client commands, since the loop keeps overwriting
     * start, and prints nothing if there is none. From it on, updateCellValue commands fill a
     * row-to-column grid where a later value for a cell replaces an earlier one; every other
     * command, the rebuildSpread itself included, prints its name and JSON arguments. Each command
     * holds its name at index 1 and an argument array at index 2.
     */
    private static void printSheet() {
        List<Object[]> commands = view.getClientCommands();
        int start = -1;
        for (int i = 0; i < commands.size(); i++) {
            if ("rebuildSpread".equals(commands.get(i)[1])) {
                start = i;
            }
        }
        if (start < 0) {
            return;
        }
        Map<Integer, Map<Integer, Object>> cells = new TreeMap<>();
        for (Object[] command : commands.subList(start, commands.size())) {
            Object[] args = (Object[]) command[2];
            if ("updateCellValue".equals(command[1])) {
                for (Object cell : (List<?>) args[0]) {
                    Map<?, ?> value = (Map<?, ?>) cell;
                    // Each cell is a map with r, c and v; the TreeMaps keep rows and columns in
                    // ascending order.
                    cells.computeIfAbsent(((Number) value.get("r")).intValue(), row -> new TreeMap<Integer, Object>())
                            .put(((Number) value.get("c")).intValue(), value.get("v"));
                }
            } else {
                String text = args.length == 0 ? "" : JSON.toJSONString(args);
                // Argument text longer than 160 characters is cut to 160 plus "...", and no
                // arguments give an empty text.
                System.out.println("  spread " + command[1] + " " + (text.length() > 160 ? text.substring(0, 160) + "..." : text));
            }
        }
        for (Map.Entry<Integer, Map<Integer, Object>> row : cells.entrySet()) {
            StringBuilder line = new StringBuilder("    " + row.getKey() + ":");
            // Only filled columns print, so cells (0,0)=a and (0,2)=b give "    0: | a | b" with
            // no gap for column 1.
            for (Object value : row.getValue().values()) {
                line.append(" | ").append(text(value));
            }
            System.out.println(line);
        }
    }

    /**
     * BigDecimal drops trailing zeros in plain notation (12.500 gives 12.5, 1000.00 gives 1000),
     * Date prints as yyyy-MM-dd in the default time zone, and a collection prints its rows'
     * fbasedataid values in brackets. A DynamicObject with a non-null name gives "number name"
     * when it has a number property, else the name; failing that its non-null billno; otherwise
     * all its fields.
     */
    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObjectCollection) {
            StringBuilder items = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.append(items.length() > 1 ? ", " : "").append(text(row.get("fbasedataid")));
            }
            return items.append(']').toString();
        }
        if (!(value instanceof DynamicObject)) {
            return String.valueOf(value);
        }
        DynamicObject object = (DynamicObject) value;
        if (object.containsProperty("name") && object.get("name") != null) {
            return object.containsProperty("number") ? object.get("number") + " " + object.get("name") : String.valueOf(object.get("name"));
        }
        if (object.containsProperty("billno") && object.get("billno") != null) {
            return String.valueOf(object.get("billno"));
        }
        return fields(object);
    }

    /**
     * Joins name=value, separated by single spaces, for each property that is neither null nor an
     * empty string; values go through text, which calls back here for nested objects without name
     * or billno.
     */
    private static String fields(DynamicObject object) {
        StringBuilder fields = new StringBuilder();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            Object field = object.get(property.getName());
            if (field != null && !"".equals(field)) {
                fields.append(fields.length() > 0 ? " " : "").append(property.getName()).append('=').append(text(field));
            }
        }
        return fields.toString();
    }
}
