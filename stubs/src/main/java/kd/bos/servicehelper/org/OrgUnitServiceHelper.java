/*
 * Stand-in for the host platform's organization services, answered from the store: the org
 * configuration (the bos_org_config row), separators, roots. The org sort schema is a system
 * parameter ("sortcode" or "sortnumber"), unset until someone sets it; the edition flag is off
 * unless set.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        Object mode = SystemParamServiceHelper.getAppParameter("15", getRootOrgId(), "orgmanagemode");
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

    /** The root of the admin view (view 1), the preset root when there is none. */
    public static long getRootOrgId() {
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view", "=", 1L), new QFilter("parent", "=", 0L)}, "org");
        return roots.isEmpty() ? ROOT_ORG_ID : roots.get(0).getLong("org");
    }

    /** The orgs under each org in the view, at any depth (with the org itself when includeSelf). */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> subordinates = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            List<Long> ids = new ArrayList<>();
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "longnumber",
                    new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "=", orgId)});
            if (row != null) {
                for (DynamicObject sub : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {
                    new QFilter("view", "=", viewId), QFilter.like("longnumber", row.getString("longnumber") + LONG_NUMBER_SEP + "%")})) {
                    ids.add(sub.getLong("org"));
                }
            }
            if (includeSelf) {
                ids.add(0, orgId);
            }
            subordinates.put(orgId, ids);
        }
        return subordinates;
    }

    /** Whether the org is a root (no parent) in the view. */
    public static boolean isRootOrg(long viewId, long orgId) {
        return QueryServiceHelper.exists("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId),
            new QFilter("org", "=", orgId), new QFilter("parent", "=", 0L)});
    }
}
