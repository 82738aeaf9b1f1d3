/*
 * Organization helpers shared by the list plugins: the configured sort order of organizations and
 * the organization function (business type) records.
 */
package kd.bos.org.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgUtils {

    /**
     * The order-by of organizations by the configured sort schema (sortcode or sortnumber), blank
     * when none is configured. Paths start at the structure entity when isStructure is true, else
     * at the organization's structure entry.
     */
    public static String getOrgSortFields(boolean isStructure) {
        String schema = OrgUnitServiceHelper.getOrgSortSchema();
        if (!"sortcode".equals(schema) && !"sortnumber".equals(schema)) {
            return "";
        }
        return (isStructure ? "" : "structure.") + schema;
    }

    public static String getOrgSortFields() {
        return getOrgSortFields(false);
    }

    /** Every organization function record, by number. */
    public static List<DynamicObject> getAllOrgBizNameList() {
        return QueryServiceHelper.query("bos_org_biz", "id,fnumber,fname,propertyname,enable,visiable,category,basemaintain",
                null, "fnumber");
    }
}
