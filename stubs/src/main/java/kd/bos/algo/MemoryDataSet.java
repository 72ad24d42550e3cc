// Stand-in for the host platform (kd.bos): the DataSet implementation, rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class MemoryDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> data;

    MemoryDataSet(RowMeta rowMeta, List<Object[]> data) {
        this.rowMeta = rowMeta;
        this.data = data;
    }

    List<Object[]> data() {
        return data;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        final Iterator<Object[]> it = data.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemoryRow(rowMeta, it.next());
            }
        };
    }

    @Override
    public DataSet copy() {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] values : data) {
            rows.add(values.clone());
        }
        return new MemoryDataSet(rowMeta, rows);
    }

    @Override
    public DataSet select(String fields) {
        String[] items = fields.split(",");
        Field[] outFields = new Field[items.length];
        List<List<String>> exprs = new ArrayList<List<String>>();
        for (int i = 0; i < items.length; i++) {
            String[] exprAlias = splitAlias(items[i]);
            List<String> tokens = tokenize(exprAlias[0]);
            exprs.add(tokens);
            if (tokens.size() == 1 && rowMeta.getFieldIndex(tokens.get(0)) >= 0) {
                Field f = rowMeta.getField(rowMeta.getFieldIndex(tokens.get(0)));
                outFields[i] = new Field(exprAlias[1] != null ? exprAlias[1] : f.getName(), f.getDataType());
            } else {
                for (int t = 0; t < tokens.size(); t += 2) {
                    if (rowMeta.getFieldIndex(tokens.get(t)) < 0 && !isNumber(tokens.get(t))) {
                        throw new IllegalArgumentException("no field " + tokens.get(t));
                    }
                }
                outFields[i] = new Field(exprAlias[1] != null ? exprAlias[1] : exprAlias[0], DataType.BigDecimalType);
            }
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] values : data) {
            Object[] out = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                out[i] = evaluate(exprs.get(i), values);
            }
            rows.add(out);
        }
        return new MemoryDataSet(new RowMeta(outFields), rows);
    }

    private Object evaluate(List<String> tokens, Object[] values) {
        if (tokens.size() == 1 && rowMeta.getFieldIndex(tokens.get(0)) >= 0) {
            return values[rowMeta.getFieldIndex(tokens.get(0))];
        }
        BigDecimal result = operand(tokens.get(0), values);
        for (int t = 1; t + 1 < tokens.size(); t += 2) {
            BigDecimal b = operand(tokens.get(t + 1), values);
            char op = tokens.get(t).charAt(0);
            if (op == '+') {
                result = result.add(b);
            } else if (op == '-') {
                result = result.subtract(b);
            } else if (op == '*') {
                result = result.multiply(b);
            } else {
                result = result.divide(b, MathContext.DECIMAL128);
            }
        }
        return result;
    }

    private BigDecimal operand(String token, Object[] values) {
        int idx = rowMeta.getFieldIndex(token);
        if (idx < 0) {
            return new BigDecimal(token);
        }
        BigDecimal v = toBigDecimal(values[idx]);
        return v == null ? BigDecimal.ZERO : v;
    }

    private static List<String> tokenize(String expr) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '+' || c == '-' || c == '*' || c == '/') {
                tokens.add(cur.toString().trim());
                tokens.add(String.valueOf(c));
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        tokens.add(cur.toString().trim());
        return tokens;
    }

    private static boolean isNumber(String s) {
        try {
            new BigDecimal(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("union needs the same field count");
        }
        List<Object[]> rows = new ArrayList<Object[]>(data);
        for (Row row : other) {
            Object[] values = new Object[rowMeta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return new MemoryDataSet(rowMeta, rows);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, toMemory(right), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /**
     * close does nothing in this stub, since its rows are plain lists; the platform's DataSet
     * releases its resources on close.
     */
    @Override
    public void close() {
    }

    private static MemoryDataSet toMemory(DataSet ds) {
        if (ds instanceof MemoryDataSet) {
            return (MemoryDataSet) ds;
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Row row : ds) {
            rows.add(RowUtil.toArray(row));
        }
        return new MemoryDataSet(ds.getRowMeta(), rows);
    }

    static int indexOf(RowMeta meta, String name) {
        int idx = meta.getFieldIndex(name.trim());
        if (idx < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return idx;
    }

    /** Returns {expr, alias}; alias is null when absent. */
    static String[] splitAlias(String item) {
        String[] parts = item.trim().split("(?i)\\s+as\\s+");
        if (parts.length == 2) {
            return new String[]{parts[0].trim(), parts[1].trim()};
        }
        return new String[]{item.trim(), null};
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    static Object normalize(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v;
    }

    static class MemoryRow implements Row {
        private final RowMeta rowMeta;
        private final Object[] values;

        MemoryRow(RowMeta rowMeta, Object[] values) {
            this.rowMeta = rowMeta;
            this.values = values;
        }

        RowMeta getRowMeta() {
            return rowMeta;
        }

        Object[] values() {
            return values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[indexOf(rowMeta, field)];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null || v instanceof Long) {
                return (Long) v;
            }
            if (v instanceof Number) {
                return Long.valueOf(((Number) v).longValue());
            }
            return Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            if (v == null || v instanceof Integer) {
                return (Integer) v;
            }
            if (v instanceof Number) {
                return Integer.valueOf(((Number) v).intValue());
            }
            return Integer.valueOf(v.toString().trim());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            if (v == null || v instanceof Boolean) {
                return (Boolean) v;
            }
            String s = v.toString().trim();
            return Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return toBigDecimal(get(field));
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
