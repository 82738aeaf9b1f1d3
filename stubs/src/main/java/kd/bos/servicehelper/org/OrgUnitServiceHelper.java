/*
 * Stand-in for the host platform's organization services, answered from the store: the org
 * configuration (the bos_org_config row), separators, roots. The org sort schema is a system
 * parameter ("sortcode" or "sortnumber"), unset until someone sets it; the edition flag is off
 * unless set.
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgSeparation;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class OrgUnitServiceHelper {
    private static final long ROOT_ORG_ID = 100000L;
    private static final String LONG_NUMBER_SEP = "!";
    private static String orgSortSchema;
    private static boolean galaxyUltimate;

    public static String getOrgSortSchema() {
        return orgSortSchema;
    }

    public static void setOrgSortSchema(String schema) {
        orgSortSchema = schema;
    }

    public static boolean isGalaxyUltimate() {
        return galaxyUltimate;
    }

    public static void setGalaxyUltimate(boolean value) {
        galaxyUltimate = value;
    }

    /** The edition's limit of corporate orgs; the stand-in has no edition licence, so it allows none. */
    public static Integer getCorporateLimitCountOfGalaxy() {
        return 0;
    }

    /** The org manage mode, an application parameter of app 15 for the root org: 1 (single org) until set. */
    public static int getOrgmanageMode() {
        Object mode = SystemParamServiceHelper.getAppParameter("15", ROOT_ORG_ID, "orgmanagemode");
        return mode == null ? 1 : Integer.parseInt(mode.toString());
    }

    public static String formatOrgTreeNodeName(String number, String name) {
        return number + " " + name;
    }

    public static OrgConfig getOrgConfig() {
        DynamicObject config = QueryServiceHelper.queryOne("bos_org_config", "multiroot,fullnamesep", null);
        return config == null ? new OrgConfig(false, null) : new OrgConfig(config.getBoolean("multiroot"), config.getString("fullnamesep"));
    }

    public static OrgSeparation getOrgSeparation() {
        return new OrgSeparation(LONG_NUMBER_SEP, getOrgConfig().getFullNameSep());
    }

    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }

    /** Whether the org is a root (no parent) in the view. */
    public static boolean isRootOrg(long viewId, long orgId) {
        return QueryServiceHelper.exists("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId),
            new QFilter("org", "=", orgId), new QFilter("parent", "=", 0L)});
    }
}
