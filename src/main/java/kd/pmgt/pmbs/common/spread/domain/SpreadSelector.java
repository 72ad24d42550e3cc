/*
 * Immutable row bounds recorded by SpreadBasePlugin from selectionChanged; a one-row selection has
 * startRow equal to endRow.
 */
package kd.pmgt.pmbs.common.spread.domain;

/**
 * 表格选区：起止行，均含端点
 */
public class SpreadSelector {

    private final int startRow;

    private final int endRow;

    public SpreadSelector(int startRow, int endRow) {
        this.startRow = startRow;
        this.endRow = endRow;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }
}
