package kd.pmgt.pmbs.common.spread.domain;

/**
 * 表格选区：起止行与起止列，均含端点
 */
public class SpreadSelector {

    private final int startRow;

    private final int endRow;

    private final int startCol;

    private final int endCol;

    public SpreadSelector(int startRow, int endRow, int startCol, int endCol) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndCol() {
        return endCol;
    }
}
