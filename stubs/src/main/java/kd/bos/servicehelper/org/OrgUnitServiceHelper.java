/*
 * Stand-in for the host platform's organization services. The org sort schema is a system
 * parameter ("sortcode" or "sortnumber"), unset until someone sets it.
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
    private static String orgSortSchema;

    public static String getOrgSortSchema() {
        return orgSortSchema;
    }

    public static void setOrgSortSchema(String schema) {
        orgSortSchema = schema;
    }
}
