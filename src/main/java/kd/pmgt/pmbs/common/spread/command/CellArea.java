/*
 * Immutable rectangle of cells given by its top-left row and column and its size. For example, (2,
 * 0, 1, 4) covers row 2, columns 0 to 3. It is sent by setSpan and inside AreasStyle.
 */
package kd.pmgt.pmbs.common.spread.command;

/**
 * 单元格区域：起始行列及所占行数、列数
 */
public class CellArea {

    private final int row;

    private final int col;

    private final int rowCount;

    private final int colCount;

    public CellArea(int row, int col, int rowCount, int colCount) {
        this.row = row;
        this.col = col;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }
}
