// Stand-in for the host platform (kd.bos): a set of rows, rows held in memory.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet select(String fields);

    DataSet union(DataSet other);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    GroupbyDataSet groupBy(String[] fields);

    void close();
}
