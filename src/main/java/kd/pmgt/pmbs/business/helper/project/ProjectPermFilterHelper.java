/*
 * Reads the project team permission switch from the pmbs_sysparam row numbered projectteamperm.
 */
package kd.pmgt.pmbs.business.helper.project;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;

/**
 * 项目权限过滤工具类
 */
public class ProjectPermFilterHelper {

    /**
     * “项目团队权限控制”系统参数：true-启用 false-未启用
     */
    public static boolean getTeamPermSysParam() {
        DynamicObject param = QueryServiceHelper.queryOne("pmbs_sysparam", "value",
                new QFilter[]{new QFilter("number", "=", "projectteamperm")});
        // A missing row, or any value other than DefaultEnum.YES's "1", reads as disabled.
        return param != null && DefaultEnum.YES.getValue().equals(param.getString("value"));
    }
}
