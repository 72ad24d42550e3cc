// Stand-in for the host platform (kd.bos): the grid of a report, holding the rows of its query.
package kd.bos.report;

import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {

    private IReportListModel reportModel;

    public ReportList(String key) {
        super(key);
    }

    public IReportListModel getReportModel() {
        return reportModel;
    }

    public void setReportModel(IReportListModel reportModel) {
        this.reportModel = reportModel;
    }
}
