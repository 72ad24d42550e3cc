/*
 * Builds a tree-shaped annual budget report for one project. Filter items supply a project and a
 * year, and pmas_ybudgetctrldetail is queried first. Only when that returns nothing does the code
 * fall back to outside-sourced lines of pmas_projectbudget for the project. Either result is
 * rewritten row by row through rowAddField to add an isgroupnode flag, then returned as a new
 * in-memory data set.
 */
package kd.pmgt.pmba.report.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.utils.LogOperactionListutils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

import org.apache.commons.compress.utils.Lists;

public class ProjectYearBudgetQueryPlugin extends AbstractReportListDataPlugin {
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        //简单筛选条件
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //字段筛选条件
        List<FilterItemInfo> filterItemInfoList = filterInfo.getFilterItems();
        List<QFilter> fastQFilters = Lists.newArrayList();
        if (filterInfo.getFastFilter() != null) {
            for (QFilter filter : filterInfo.getFastFilter().getQFilters()) {
                // Every fast filter is rebuilt as a full-text "ftlike" match on its original
                // value, so its original compare type is dropped. The first "budgetname" in the
                // property is renamed to the "budget.name" path.
                String property = filter.getProperty().replaceFirst("budgetname", "budget.name");
                fastQFilters.add(new QFilter(property, "ftlike", filter.getValue()));
            }
        }
        List<QFilter> filterList = new ArrayList<>(10);
        filterList.addAll(fastQFilters);

        QFilter proFilter = null;
        for (FilterItemInfo item : filterItemInfoList) {
            String propName = item.getPropName();
            Object value = item.getValue();
            // A project is taken only when the value is a single Long. Otherwise the first query
            // gets no project condition.
            if (propName.contains("projectfilter") && value instanceof Long) {
                proFilter = new QFilter("project", item.getCompareType(), item.getValue());
                filterList.add(proFilter);
                continue;
            }
            if (propName.contains("yearfilter") && value instanceof String) {
                // The year arrives as text and is compared with the year part of the year field. A
                // non-numeric string throws NumberFormatException out of query.
                int queryYear = Integer.parseInt((String) value);
                QFilter timeFilter = new QFilter("YEAR(year)", "=", queryYear);
                filterList.add(timeFilter);
                continue;
            }
        }
        // This project = 0 condition is used only by the fallback query below. The first query has
        // already run without any project condition in this case.
        if (proFilter == null) {
            proFilter = new QFilter("project", "=", 0);
        }

        String selectField = "id,budget.parent as pid,budget.id as rowid,budget.leaf as isleaf," +
                " budget as budgetitem,budgetamt,usageamt,budgetamt-usageamt as remainamt";

        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmas_ybudgetctrldetail",
                selectField, filterList.toArray(new QFilter[0]), null);

        if (ds.isEmpty()) {
            // The empty data set is closed before ds is reassigned. The fallback ignores the year
            // and fast filters and uses only the source type and project conditions.
            ds.close();
            // Columns are aliased to the same names as in the first query, so the loop below reads
            // either result alike.
            selectField = "id, id as budgetitem,parent as pid,id as rowid, leaf as isleaf, " +
                    "budgetamount as budgetamt,performamt as usageamt ,budgetamount-performamt as remainamt";
            QFilter qFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            qFilter.and(proFilter);
            ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmas_projectbudget",
                    selectField, new QFilter[]{qFilter}, null);
        }
        RowMeta newRowMeta = LogOperactionListutils.rowMetaAddField(ds.getRowMeta(), "isgroupnode",
                DataType.BooleanType);
        List<Object[]> seqRows = new ArrayList<>();
        for (Row row : ds) {
            Row perRow = RowUtil.persist(row);
            // isgroupnode is the inverse of isleaf, so any non-leaf budget item is marked as a
            // group node.
            Object[] newRows = rowAddField(perRow, !row.getBoolean("isleaf"));
            seqRows.add(newRows);
        }
        return Algo.create(this.getClass().getName()).createDataSet(seqRows.iterator(), newRowMeta);
    }


    /**
     * Returns the row's values in an array one longer, with fieldValue in the last slot, which
     * must line up with the field appended to newRowMeta. For example, an 8-column row becomes 9
     * values with the flag at index 8.
     */
    private Object[] rowAddField(Row row, Object fieldValue) {
        Object[] rowValues = RowUtil.toArray(row);
        int len = rowValues.length;
        Object[] newValues = new Object[len + 1];
        System.arraycopy(rowValues, 0, newValues, 0, len);
        newValues[len] = fieldValue;
        return newValues;
    }
}
