/*
 * Groups the names used with the spreadsheet control. UpdataValueMethod gives the per-cell keys r,
 * c and v for updateCellValue through k(). ContextMenuItemNamesEnum lists the fourteen built-in
 * context-menu items that hideContextMenuItemsByKey can hide.
 */
package kd.pmgt.pmbs.common.spread.domain;

/**
 * 表格控件的常用属性名
 */
public class SpreadProperties {

    /**
     * 更新单元格值时每个单元格的属性名：行、列、值
     */
    public enum UpdataValueMethod {
        R("r"),
        C("c"),
        V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        /**
         * Returns the lowercase key, not the constant's name, so R.k() is "r".
         */
        public String k() {
            return key;
        }
    }

    /**
     * 表格控件自带的右键菜单项
     */
    public enum ContextMenuItemNamesEnum {
        gc_spread_copy,
        gc_spread_cut,
        gc_spread_pasteOptions,
        gc_spread_insertRows,
        gc_spread_insertColumns,
        gc_spread_deleteRows,
        gc_spread_deleteColumns,
        gc_spread_clearContents,
        gc_spread_hideRows,
        gc_spread_hideColumns,
        gc_spread_unhideRows,
        gc_spread_unhideColumns,
        gc_spread_sortData,
        gc_spread_filter
    }
}
