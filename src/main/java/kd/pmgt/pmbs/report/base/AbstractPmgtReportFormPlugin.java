package kd.pmgt.pmbs.report.base;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 工程项目报表插件基类
 */
public class AbstractPmgtReportFormPlugin extends AbstractReportFormPlugin {

}
