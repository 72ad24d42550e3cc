// Stand-in for the host platform (kd.bos): a join in progress, rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final MemoryDataSet left;
    private final MemoryDataSet right;
    private final JoinType type;
    private final List<String[]> onPairs = new ArrayList<String[]>();
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(MemoryDataSet left, MemoryDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        onPairs.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] lKey = new int[onPairs.size()];
        int[] rKey = new int[onPairs.size()];
        for (int i = 0; i < lKey.length; i++) {
            lKey[i] = MemoryDataSet.indexOf(lm, onPairs.get(i)[0]);
            rKey[i] = MemoryDataSet.indexOf(rm, onPairs.get(i)[1]);
        }
        int n = leftFields.length + rightFields.length;
        int[] srcIdx = new int[n];
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            boolean isLeft = i < leftFields.length;
            String item = isLeft ? leftFields[i] : rightFields[i - leftFields.length];
            RowMeta meta = isLeft ? lm : rm;
            String[] nameAlias = MemoryDataSet.splitAlias(item);
            srcIdx[i] = MemoryDataSet.indexOf(meta, nameAlias[0]);
            String alias = nameAlias[1] != null ? nameAlias[1] : meta.getField(srcIdx[i]).getName();
            fields[i] = new Field(alias, meta.getField(srcIdx[i]).getDataType());
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] l : left.data()) {
            boolean matched = false;
            for (Object[] r : right.data()) {
                boolean eq = true;
                for (int k = 0; k < lKey.length && eq; k++) {
                    Object a = MemoryDataSet.normalize(l[lKey[k]]);
                    Object b = MemoryDataSet.normalize(r[rKey[k]]);
                    eq = a == null ? b == null : a.equals(b);
                }
                if (eq) {
                    matched = true;
                    out.add(combine(l, r, srcIdx));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(combine(l, null, srcIdx));
            }
        }
        return new MemoryDataSet(new RowMeta(fields), out);
    }

    private Object[] combine(Object[] l, Object[] r, int[] srcIdx) {
        Object[] row = new Object[srcIdx.length];
        for (int i = 0; i < srcIdx.length; i++) {
            if (i < leftFields.length) {
                row[i] = l[srcIdx[i]];
            } else {
                row[i] = r == null ? null : r[srcIdx[i]];
            }
        }
        return row;
    }
}
