/*
 * Stand-in for the host platform's licence service. There is no licence server here: every check
 * is refused.
 */
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class LicenseServiceHelper {
    /** Whether the tenant runs in single-org manage mode (a setting, not a licence check). */
    public static boolean isSingleOrgManageMode() {
        return OrgUnitServiceHelper.getOrgmanageMode() == 1;
    }

    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, ResManager.getKDString("LicenseServiceHelper_0", "bos-license", group));
    }
}
