// Stand-in for the host platform (kd.bos): asks whether a report list shows a tree.
package kd.bos.report.events;

import java.util.EventObject;

public class TreeReportListEvent extends EventObject {

    private boolean treeReportList;

    public TreeReportListEvent(Object source) {
        super(source);
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}
