/*
 * Stand-in for the host platform's permission service: a plain one that grants every permission.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityName, String permissionItem) {
        return true;
    }

    public static boolean isAdminUser(long userId) {
        return true;
    }

    public static HasPermOrgResult getAdminChargeOrg(long userId, String orgViewNumber, boolean includeSub) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewNumber, String appId, String entityName, String permissionItem,
            boolean includeSub) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
