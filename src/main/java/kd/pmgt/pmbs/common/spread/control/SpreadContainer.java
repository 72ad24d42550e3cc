/*
 * Sends commands to one spreadsheet control on a form view. Each public method forwards its own
 * name and arguments to invoke. invoke converts each argument with JSON.toJSON and asks the view's
 * IClientViewProxy to call that method on the control with the stored key. Only the view and key
 * are kept, so each call sends one command, in call order, with no checks on its arguments.
 */
package kd.pmgt.pmbs.common.spread.control;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.pmgt.pmbs.common.spread.command.AreasStyle;
import kd.pmgt.pmbs.common.spread.command.CellArea;
import kd.pmgt.pmbs.common.spread.command.WorkbookOptions;
import kd.pmgt.pmbs.common.spread.common.ContextMenuWorkArea;

/**
 * 表格控件的指令发送器：每个方法向控件发送一条同名指令
 */
public class SpreadContainer {

    private final IFormView view;

    private final String key;

    /**
     * key must equal the control's key on the form, such as the "spreadap" that SpreadBasePlugin
     * listens for.
     */
    public SpreadContainer(IFormView view, String key) {
        this.view = view;
        this.key = key;
    }

    public void rebuildSpread(String json) {
        invoke("rebuildSpread", json);
    }

    /**
     * The arguments keep this order, so a 16-row, 8-column first sheet is sent as (0, "sheet1",
     * 16, 8).
     */
    public void addSheets(int index, String sheetName, int rowCount, int colCount) {
        invoke("addSheets", index, sheetName, rowCount, colCount);
    }

    /**
     * Each map is one cell, keyed by the SpreadProperties.UpdataValueMethod keys r, c and v.
     */
    public void updateCellValue(List<Map<String, Object>> cells) {
        invoke("updateCellValue", cells);
    }

    public void setSpan(List<CellArea> areas) {
        invoke("setSpan", areas);
    }

    public void setCellStyle(List<AreasStyle> styles) {
        invoke("setCellStyle", styles);
    }

    public void lockSheets(List<String> sheetNames) {
        invoke("lockSheets", sheetNames);
    }

    /**
     * One width is sent for all the listed column indexes; setRowsHeight does the same for rows.
     */
    public void setColumnsWidth(List<Integer> cols, int width) {
        invoke("setColumnsWidth", cols, width);
    }

    public void setRowsHeight(List<Integer> rows, int height) {
        invoke("setRowsHeight", rows, height);
    }

    public void closeToolbar() {
        invoke("closeToolbar");
    }

    public void setToolbarExpandBtnVisible(boolean visible) {
        invoke("setToolbarExpandBtnVisible", visible);
    }

    /**
     * keys takes item names such as the ContextMenuItemNamesEnum constants; subKeys is passed
     * along as given.
     */
    public void hideContextMenuItemsByKey(List<String> keys, List<String> subKeys) {
        invoke("hideContextMenuItemsByKey", keys, subKeys);
    }

    /**
     * The key returns in a contextMenuClick event, where SpreadBasePlugin calls the public method
     * of that name, so the two must match.
     */
    public void addContextMenuItems(String key, String text, ContextMenuWorkArea workArea) {
        invoke("addContextMenuItems", key, text, workArea);
    }

    public void setWorksheetOptions(boolean rowHeaderVisible, boolean colHeaderVisible) {
        invoke("setWorksheetOptions", rowHeaderVisible, colHeaderVisible);
    }

    public void setWorkbookOptions(WorkbookOptions options) {
        invoke("setWorkbookOptions", options);
    }

    public void setColumnsVisible(List<Integer> cols, boolean visible) {
        invoke("setColumnsVisible", cols, visible);
    }

    public void exportExcelFile(String fileName) {
        invoke("exportExcelFile", fileName);
    }

    /**
     * Arguments are converted one by one and keep their positions; a call with none, such as
     * closeToolbar, sends an empty array.
     */
    private void invoke(String methodName, Object... args) {
        // Beans and enums become plain maps, lists and values, so the client gets them as JSON.
        Object[] jsonArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            jsonArgs[i] = JSON.toJSON(args[i]);
        }
        // The proxy service is fetched from the view on every call.
        view.getService(IClientViewProxy.class).invokeControlMethod(key, methodName, jsonArgs);
    }
}
