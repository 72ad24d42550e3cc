// Stand-in for the host platform (kd.bos): queries that give flat rows, references as ids.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // Rows come from MemoryQuery over the data file held in memory, not from the database as
        // on the platform, and the row type is rebuilt from the names and kinds that query
        // reports.
        MemoryQuery.Result result = MemoryQuery.query(entityName, selectFields, filters, orderBy);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (int i = 0; i < result.names.size(); i++) {
            type.addProperty(new DynamicProperty(result.names.get(i), result.kinds.get(i), null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : result.rows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < values.length; i++) {
                row.set(result.names.get(i), values[i]);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        // This is the same in-memory query, so the DataSet is made over rows that are already
        // built rather than read from the database.
        MemoryQuery.Result result = MemoryQuery.query(entityName, selectFields, filters, orderBy);
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < result.names.size(); i++) {
            fields.add(new Field(result.names.get(i), toDataType(result.kinds.get(i))));
        }
        return Algo.create(algoKey).createDataSet(result.rows.iterator(), new RowMeta(fields.toArray(new Field[0])));
    }

    private static DataType toDataType(String kind) {
        switch (kind) {
            case DynamicProperty.LONG:
                return DataType.LongType;
            case DynamicProperty.INT:
                return DataType.IntegerType;
            case DynamicProperty.DECIMAL:
                return DataType.BigDecimalType;
            case DynamicProperty.BOOLEAN:
                return DataType.BooleanType;
            case DynamicProperty.DATE:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
