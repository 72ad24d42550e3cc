/*
 * Holds one organisation's table as a list of rows plus three BigDecimal amounts, and offers
 * rowToCol to turn row lists into column lists. The amounts start at BigDecimal.ZERO and rowData
 * at an empty ArrayList, so getters return non-null values until a setter stores null.
 */
package kd.pmgt.pmba.report.form.spreadmodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 投资完成情况表中一个组织的表格数据
 */
public class InvestCompleteSpreadModel {

    private DynamicObject org;

    /**
     * getRowData hands out this list itself and setRowData stores the given list without copying,
     * so changes through either reference show in the model.
     */
    private List<List<Object>> rowData = new ArrayList<>();

    private BigDecimal currentYearInvestPlanAmount = BigDecimal.ZERO;

    private BigDecimal currentYearInvestCompleteAmount = BigDecimal.ZERO;

    private BigDecimal lastYearInvestCompleteAmount = BigDecimal.ZERO;

    /**
     * 行数据转列数据：列数取最长一行的长度，每列与行数等长，较短的行以 null 补齐
     */
    public static List<List<Object>> rowToCol(List<List<Object>> rowData) {
        List<List<Object>> colData = new ArrayList<>();
        if (rowData == null) {
            return colData;
        }
        // The column count is the longest non-null row's size: rows [[a,b,c],[d]] give 3 columns,
        // [[a,d],[b,null],[c,null]]; an empty rowData gives no columns.
        int colCount = 0;
        for (List<Object> row : rowData) {
            if (row != null) {
                colCount = Math.max(colCount, row.size());
            }
        }
        for (int col = 0; col < colCount; col++) {
            List<Object> singleColData = new ArrayList<>(rowData.size());
            for (List<Object> row : rowData) {
                // A null row, or one shorter than col, contributes null, so every column has
                // rowData.size() entries.
                singleColData.add(row != null && col < row.size() ? row.get(col) : null);
            }
            colData.add(singleColData);
        }
        return colData;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public List<List<Object>> getRowData() {
        return rowData;
    }

    public void setRowData(List<List<Object>> rowData) {
        this.rowData = rowData;
    }

    public BigDecimal getCurrentYearInvestPlanAmount() {
        return currentYearInvestPlanAmount;
    }

    public void setCurrentYearInvestPlanAmount(BigDecimal currentYearInvestPlanAmount) {
        this.currentYearInvestPlanAmount = currentYearInvestPlanAmount;
    }

    public BigDecimal getCurrentYearInvestCompleteAmount() {
        return currentYearInvestCompleteAmount;
    }

    public void setCurrentYearInvestCompleteAmount(BigDecimal currentYearInvestCompleteAmount) {
        this.currentYearInvestCompleteAmount = currentYearInvestCompleteAmount;
    }

    public BigDecimal getLastYearInvestCompleteAmount() {
        return lastYearInvestCompleteAmount;
    }

    public void setLastYearInvestCompleteAmount(BigDecimal lastYearInvestCompleteAmount) {
        this.lastYearInvestCompleteAmount = lastYearInvestCompleteAmount;
    }
}
