// Stand-in for the host platform (kd.bos): DataSet factory, rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> data = new ArrayList<Object[]>();
        while (rows.hasNext()) {
            data.add(rows.next());
        }
        return new MemoryDataSet(rowMeta, data);
    }
}
