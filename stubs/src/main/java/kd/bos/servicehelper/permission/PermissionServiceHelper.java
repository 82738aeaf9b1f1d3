/*
 * Stand-in for the host platform's permission service: a plain one that grants every permission
 * and every org, unless a caller limits the orgs an administrator governs.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static List<Long> adminChargeOrgs;

    /** Limits the orgs administrators govern; null governs all. */
    public static void setAdminChargeOrgs(List<Long> orgIds) {
        adminChargeOrgs = orgIds;
    }

    public static void clearAllCache() {
        // the stand-in caches no permission
    }

    public static boolean hasNewPermission(long userId, String appId, String entityName) {
        return true;
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityName, String propKey) {
        return null;
    }

    public static QFilter getDataPermWithOrg(long userId, String appId, String entityName) {
        return null;
    }

    public static boolean checkPermission(long userId, String appId, String entityName, String permissionItem) {
        return true;
    }

    public static boolean isAdminUser(long userId) {
        return true;
    }

    public static HasPermOrgResult getAdminChargeOrg(long userId, String orgViewNumber, boolean includeSub) {
        return adminChargeOrgs == null ? new HasPermOrgResult(true, new ArrayList<>()) : new HasPermOrgResult(false, adminChargeOrgs);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewNumber, String appId, String entityName, String permissionItem,
            boolean includeSub) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }
}
