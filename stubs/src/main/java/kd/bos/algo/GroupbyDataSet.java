// Stand-in for the host platform (kd.bos): a grouping in progress, rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final MemoryDataSet source;
    private final String[] keys;
    private final List<String> aggFields = new ArrayList<String>();
    private final List<Boolean> aggIsSum = new ArrayList<Boolean>();

    GroupbyDataSet(MemoryDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys.clone();
    }

    public GroupbyDataSet max(String field) {
        aggFields.add(field);
        aggIsSum.add(Boolean.FALSE);
        return this;
    }

    public GroupbyDataSet sum(String field) {
        aggFields.add(field);
        aggIsSum.add(Boolean.TRUE);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[keys.length];
        int[] aggIdx = new int[aggFields.size()];
        Field[] fields = new Field[keys.length + aggIdx.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = MemoryDataSet.indexOf(meta, keys[i]);
            fields[i] = meta.getField(keyIdx[i]);
        }
        for (int i = 0; i < aggIdx.length; i++) {
            aggIdx[i] = MemoryDataSet.indexOf(meta, aggFields.get(i));
            Field f = meta.getField(aggIdx[i]);
            DataType type = aggIsSum.get(i).booleanValue() ? DataType.BigDecimalType : f.getDataType();
            fields[keys.length + i] = new Field(f.getName(), type);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
        for (Object[] values : source.data()) {
            Object[] key = new Object[keyIdx.length];
            for (int i = 0; i < keyIdx.length; i++) {
                key[i] = values[keyIdx[i]];
            }
            List<Object> keyList = Arrays.asList(key);
            Object[] out = groups.get(keyList);
            if (out == null) {
                out = new Object[fields.length];
                System.arraycopy(key, 0, out, 0, key.length);
                groups.put(keyList, out);
            }
            for (int i = 0; i < aggIdx.length; i++) {
                int pos = keys.length + i;
                Object v = values[aggIdx[i]];
                if (v == null) {
                    continue;
                }
                if (aggIsSum.get(i).booleanValue()) {
                    BigDecimal add = MemoryDataSet.toBigDecimal(v);
                    out[pos] = out[pos] == null ? add : ((BigDecimal) out[pos]).add(add);
                } else {
                    Object cur = out[pos];
                    if (cur == null) {
                        out[pos] = v;
                    } else if (v instanceof Number && cur instanceof Number) {
                        if (MemoryDataSet.toBigDecimal(v).compareTo(MemoryDataSet.toBigDecimal(cur)) > 0) {
                            out[pos] = v;
                        }
                    } else if (((Comparable) v).compareTo(cur) > 0) {
                        out[pos] = v;
                    }
                }
            }
        }
        return new MemoryDataSet(new RowMeta(fields), new ArrayList<Object[]>(groups.values()));
    }
}
