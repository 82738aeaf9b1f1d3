/*
 * Stand-in for the host platform's application metadata: the stand-in host has no applications of
 * other products; it has its own system parameter application ("cts") with the menu of the remote
 * directory parameters, whose page is the form "cts_yzjparameter".
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMetadataCache {
    private static final String SYSTEM_PARAMETER_APP = "cts";
    private static final String DIRECTORY_PARAMETER_MENU = "1646402983019152384";

    public static AppInfo getAppInfo(String appId) {
        return SYSTEM_PARAMETER_APP.equals(appId) ? new AppInfo(appId, appId + "_home", new LocaleString(appId)) : null;
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return SYSTEM_PARAMETER_APP.equals(appId) && DIRECTORY_PARAMETER_MENU.equals(menuId)
                ? new AppMenuInfo("cts_yzjparameter", "", "", new LocaleString(menuId)) : null;
    }
}
