package kd.pmgt.pmbs.report;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 项目基础服务报表插件基类
 */
public class AbstractPmbsReportFormPlugin extends AbstractReportFormPlugin {

}
