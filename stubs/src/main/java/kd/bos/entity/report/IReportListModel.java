// Stand-in for the host platform (kd.bos): the rows of a report list.
package kd.bos.entity.report;

public interface IReportListModel {

    int getRowCount();
}
