// Stand-in for the host platform (kd.bos): the rows of a report list, built once from the query
// plugin's DataSet: each column of the form file takes the DataSet field of the same name,
// converted to the column's type (a base data column holds the loaded object). Every page
// fetched is handed to the form plugins' processRowData before it is returned.
package kd.bos.mvc.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.IReportListModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportListModel implements IReportListModel {

    private final ReportView view;
    private final DynamicObjectType rowType;
    private final List<DynamicObject> rows = new ArrayList<>();

    public ReportListModel(ReportView view, DynamicObjectType rowType, DataSet dataSet) {
        this.view = view;
        this.rowType = rowType;
        for (Row dataRow : dataSet) {
            DynamicObject row = new DynamicObject(rowType);
            for (DynamicProperty column : rowType.getProperties()) {
                if (dataSet.getRowMeta().getFieldIndex(column.getName()) >= 0) {
                    row.set(column.getName(), toColumnValue(column, dataRow.get(column.getName())));
                }
            }
            rows.add(row);
        }
    }

    private static Object toColumnValue(DynamicProperty column, Object value) {
        if (value == null) {
            return null;
        }
        switch (column.getKind()) {
            case DynamicProperty.REF:
                return BusinessDataServiceHelper.loadSingle(value, column.getRefEntity());
            case DynamicProperty.DECIMAL:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case DynamicProperty.LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case DynamicProperty.INT:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case DynamicProperty.TEXT:
            case DynamicProperty.MLTEXT:
                return value.toString();
            default:
                return value;
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    public DynamicObjectCollection getRowData(int start, int length) {
        DynamicObjectCollection page = new DynamicObjectCollection(rowType, null);
        page.addAll(rows.subList(Math.min(start, rows.size()), Math.min(start + length, rows.size())));
        view.processRowData(page);
        return page;
    }

    public DynamicObject getRowData(int index) {
        DynamicObjectCollection page = getRowData(index, 1);
        return page.isEmpty() ? null : page.get(0);
    }
}
