/*
 * Works out which projects a user may see by combining the projects a filter selects with the
 * project teams the user belongs to.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目团队权限工具类
 */
public class ProjectTeamPermissionHelper {

    /**
     * 组织下符合过滤条件的项目；启用团队权限时只取团队中有该用户的项目，
     * isLoadNoPermOrgTeamPro 时再加上该用户在其他组织的团队项目。返回的集合可由调用方追加
     */
    public static Set<Long> loadHasPermProjects(QFilter filter, boolean isTeamPerm, Boolean isLoadNoPermOrgTeamPro, long userId,
                                                List<Long> orgList, String appId, String billFormId) {
        // Team memberships are loaded once into a set before the project scan, so each project
        // check is a set lookup.
        Set<Long> teamProjectIds = new HashSet<>();
        for (DynamicObject team : QueryServiceHelper.query("pmas_projectteam", "project",
                new QFilter[]{new QFilter("memberentry.user", "=", userId)})) {
            teamProjectIds.add(team.getLong("project"));
        }
        Set<Long> projectIds = new HashSet<>();
        for (DynamicObject project : QueryServiceHelper.query("bd_project", "id,pmascreateorg", new QFilter[]{filter})) {
            long projectId = project.getLong("id");
            // Inside orgList a project passes when team permission is off or the user is on its
            // team; outside it, only with isLoadNoPermOrgTeamPro TRUE and membership, a null flag
            // counting as false. With team permission on, an in-org project lacking the user is
            // excluded even when the flag is set.
            boolean inOrgs = orgList.contains(project.getLong("pmascreateorg"));
            if (inOrgs && (!isTeamPerm || teamProjectIds.contains(projectId))) {
                projectIds.add(projectId);
            } else if (!inOrgs && Boolean.TRUE.equals(isLoadNoPermOrgTeamPro) && teamProjectIds.contains(projectId)) {
                projectIds.add(projectId);
            }
        }
        return projectIds;
    }
}
