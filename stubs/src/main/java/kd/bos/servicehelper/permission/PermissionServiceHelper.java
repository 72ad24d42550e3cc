// Stand-in for the host platform (kd.bos): permissions, answered from the user's grants in the
// data file (bos_user: allorgperm, or the orgs of its permorgentry), whatever the app or form.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNum, String permItem) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        List<Long> orgs = new ArrayList<>();
        if (user == null) {
            return new HasPermOrgResult(false, orgs);
        }
        for (DynamicObject grant : user.getDynamicObjectCollection("permorgentry")) {
            orgs.add(grant.getLong("org"));
        }
        return new HasPermOrgResult(user.getBoolean("allorgperm"), orgs);
    }
}
