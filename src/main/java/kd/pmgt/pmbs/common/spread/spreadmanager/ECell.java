/*
 * Immutable holder of one cell's row, column and value; nothing here checks the value, so it may
 * be null.
 */
package kd.pmgt.pmbs.common.spread.spreadmanager;

/**
 * 单元格：行、列及其值
 */
public class ECell {

    private final int row;

    private final int col;

    private final Object value;

    public ECell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
