/*
 * Stand-in for the host platform's application metadata: the stand-in host has no applications or
 * menus of other products, so every lookup answers none.
 */
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        return null;
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return null;
    }
}
