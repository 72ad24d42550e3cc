// Stand-in for the host platform (kd.bos): a report form as its plugins see it.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

public interface IReportView extends IFormView {

    ReportQueryParam getQueryParam();
}
