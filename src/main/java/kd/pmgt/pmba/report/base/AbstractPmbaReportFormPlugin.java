/*
 * Empty report form plugin for this package; all behaviour comes from its parent class.
 */
package kd.pmgt.pmba.report.base;

import kd.pmgt.pmbs.report.base.AbstractPmgtReportFormPlugin;

public class AbstractPmbaReportFormPlugin extends AbstractPmgtReportFormPlugin {

}
