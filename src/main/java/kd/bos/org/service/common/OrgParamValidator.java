/*
 * Checks of organization parameters against the edition.
 */
package kd.bos.org.service.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.org.model.OrgParam;
import kd.bos.org.opplugin.model.OrgDataProvider;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgParamValidator {

    /** Whether the org (0 for a new one) may take or keep a company pattern under the edition's limit of corporations. */
    public static boolean checkCorporateLimitCountOfGalaxy(OrgParam orgParam) {
        Set<Long> corporateOrgIds = new HashSet<>(new OrgDataProvider().getCorporateOrgIds());
        corporateOrgIds.remove(orgParam.getId());
        return corporateOrgIds.size() < OrgUnitServiceHelper.getCorporateLimitCountOfGalaxy();
    }
}
