/*
 * Builds project selection filters: a base condition of checked and enabled projects, and a query
 * that extends it to collect project ids.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目 F7 过滤工具类
 */
public class ProjectF7FilterHelper {

    /**
     * 已审核且可用的项目
     */
    public static QFilter getProjectQFilter() {
        // status must be C and enable 1; a new QFilter is built on each call, so and() on the
        // result does not change later calls.
        QFilter filter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        filter.and("enable", "=", EnableEnum.ENABLE.getValue());
        return filter;
    }

    /**
     * 其他云在这些组织建立的项目（没有项目管理组织），已审核且可用
     */
    public static Set<Long> getOtherCloudProjectIdList(List<Long> orgList) {
        QFilter filter = getProjectQFilter();
        filter.and("createorg", "in", orgList);
        filter.and("pmascreateorg", "=", 0L);
        // A HashSet, so a repeated id appears once and query order is not kept.
        Set<Long> projectIds = new HashSet<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id", new QFilter[]{filter})) {
            projectIds.add(project.getLong("id"));
        }
        return projectIds;
    }
}
