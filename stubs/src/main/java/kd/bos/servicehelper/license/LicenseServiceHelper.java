/*
 * Stand-in for the host platform's licence service. There is no licence server here: every check
 * is refused.
 */
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String group) {
        return new LicenseCheckResult(false, ResManager.getKDString("LicenseServiceHelper_0", "bos-license", group));
    }
}
