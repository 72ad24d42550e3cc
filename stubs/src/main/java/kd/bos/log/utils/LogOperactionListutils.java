// Stand-in for the host platform (kd.bos): RowMeta helper.
package kd.bos.log.utils;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class LogOperactionListutils {
    private LogOperactionListutils() {
    }

    public static RowMeta rowMetaAddField(RowMeta rowMeta, String name, DataType dataType) {
        Field[] old = rowMeta.getFields();
        Field[] fields = new Field[old.length + 1];
        System.arraycopy(old, 0, fields, 0, old.length);
        fields[old.length] = new Field(name, dataType);
        return new RowMeta(fields);
    }
}
