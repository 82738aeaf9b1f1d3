/*
 * Stand-in for the host platform's permission service: a plain one that grants every permission.
 */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String entityName, String permissionItem) {
        return true;
    }
}
