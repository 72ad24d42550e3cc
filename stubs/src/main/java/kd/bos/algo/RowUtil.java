// Stand-in for the host platform (kd.bos): row helpers, rows held in memory.
package kd.bos.algo;

public class RowUtil {
    private RowUtil() {
    }

    public static Row persist(Row row) {
        if (row instanceof MemoryDataSet.MemoryRow) {
            MemoryDataSet.MemoryRow r = (MemoryDataSet.MemoryRow) row;
            return new MemoryDataSet.MemoryRow(r.getRowMeta(), r.values().clone());
        }
        throw new IllegalArgumentException("unsupported row " + row);
    }

    public static Object[] toArray(Row row) {
        if (row instanceof MemoryDataSet.MemoryRow) {
            return ((MemoryDataSet.MemoryRow) row).values().clone();
        }
        throw new IllegalArgumentException("unsupported row " + row);
    }
}
