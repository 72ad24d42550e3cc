// Stand-in for the host platform (kd.bos): join kinds for DataSet.join.
package kd.bos.algo;

public enum JoinType {
    LEFT, INNER
}
