/*
 * Answers which orgs a user may act on, and loads projects by id or by org. The org lookups start
 * from PermissionServiceHelper.getAllPermOrgs. When that reports all-org permission, every bos_org
 * id, ordered by id, replaces its org list. The variant taking selected orgs first widens them to
 * all their descendants when asked, then keeps only the permitted ones. The project loaders filter
 * bd_project to checked status, and to enabled status when required.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目权限工具类
 */
public class ProjectPermissionHelper {

    /**
     * Fixed view type used by getAllPermOrgs; callers needing another view type call
     * getAllPermOrgsByPermItem directly.
     */
    private static final String BIZ_UNIT_VIEW = "15";

    /**
     * 用户在表单上有权限的组织；有全部组织权限时返回全部组织
     */
    public static List<Long> getAllPermOrgs(String userId, String appId, String formId, String permItem) {
        return getAllPermOrgsByPermItem(BIZ_UNIT_VIEW, userId, appId, formId, permItem);
    }

    public static List<Long> getAllPermOrgsByPermItem(String viewType, String userId, String appId, String entityNum, String permItemId) {
        // userId must be a decimal number string, or Long.valueOf throws NumberFormatException,
        // null included.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(userId), viewType, appId, entityNum, permItemId);
        if (!result.hasAllOrgPerm()) {
            // The orgs are copied into a new list, so callers may change the result.
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> orgIds = new ArrayList<>();
        // No filter is given, so every org row is read.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id")) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 所选组织中用户有权限的组织，包含下级时连同其下级组织
     */
    public static List<Long> getAllPermOrgsByPermItem(String viewType, List<Long> orgList, boolean includeSub, String userId,
                                                      String appId, String entityNum, String permItemId) {
        // The LinkedHashSet drops duplicate selections and keeps the caller's order, and
        // descendants are appended after the selected orgs.
        Set<Long> orgIds = new LinkedHashSet<>(orgList);
        if (includeSub) {
            Map<Long, List<Long>> parentToChildren = new HashMap<>();
            // The whole parent-child table is read once and indexed by parent id, so the walk
            // below makes no further queries.
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", null)) {
                parentToChildren.computeIfAbsent(org.getLong("parent"), key -> new ArrayList<>()).add(org.getLong("id"));
            }
            List<Long> parents = new ArrayList<>(orgIds);
            // Breadth-first walk: each round visits the children of the orgs first added in the
            // previous round. add returns false for an org already present, so no org is walked
            // twice and a cycle cannot loop. If org 1 has children 2 and 3, and 2 has child 4,
            // selecting 1 gives 1, 2, 3, then 4.
            while (!parents.isEmpty()) {
                List<Long> children = new ArrayList<>();
                for (Long parent : parents) {
                    for (Long child : parentToChildren.getOrDefault(parent, new ArrayList<>())) {
                        if (orgIds.add(child)) {
                            children.add(child);
                        }
                    }
                }
                parents = children;
            }
        }
        // Keeps the selected-then-descendant order but drops every org outside the permitted list,
        // even one the caller selected.
        orgIds.retainAll(getAllPermOrgsByPermItem(viewType, userId, appId, entityNum, permItemId));
        return new ArrayList<>(orgIds);
    }

    /**
     * 按 id 取已审核、可用的项目
     */
    public static DynamicObject[] getPermProjectByStatus(Collection<Object> projectIds, String selectProperties) {
        // Both status conditions apply, so a given id whose project is unchecked or disabled is
        // left out.
        QFilter filter = new QFilter("id", "in", projectIds);
        filter.and("status", "=", StatusEnum.CHECKED.getValue());
        filter.and("enable", "=", EnableEnum.ENABLE.getValue());
        return BusinessDataServiceHelper.load("bd_project", selectProperties, new QFilter[]{filter});
    }

    /**
     * 按项目管理组织取已审核的项目，onlyEnable 时只取可用的项目
     */
    public static DynamicObject[] getPermProjectByStatus(List<Long> orgIds, boolean onlyEnable, String formId, String permItem,
                                                         String selectProperties) {
        // Projects are matched on their pmascreateorg field against the given org ids.
        QFilter filter = new QFilter("pmascreateorg", "in", orgIds);
        filter.and("status", "=", StatusEnum.CHECKED.getValue());
        // Without onlyEnable, checked but disabled projects are returned as well.
        if (onlyEnable) {
            filter.and("enable", "=", EnableEnum.ENABLE.getValue());
        }
        return BusinessDataServiceHelper.load("bd_project", selectProperties, new QFilter[]{filter});
    }
}
