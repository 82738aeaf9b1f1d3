/*
 * Organization helpers: the configured sort order of organizations, the organization function
 * (business type) records, what makes an org a corporation or a business org, and the pattern
 * an org takes by its name.
 */
package kd.bos.org.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

    /** Orgs (bos_org) with a structure in the view. */
    public static QFilter makeViewFilter(String orgViewNumber) {
        return new QFilter("structure.view.number", "=", orgViewNumber);
    }

    /** Structure rows (bos_org_structure) of the view. */
    public static QFilter makeStructureViewFilter(String orgViewNumber) {
        return new QFilter("view.number", "=", orgViewNumber);
    }

    /** The views of business types that are not base-maintained, by view number. */
    public static Map<String, DynamicObject> getNotBaseMaintainViewMap() {
        Map<String, DynamicObject> views = new HashMap<>();
        for (DynamicObject viewObj : BusinessDataServiceHelper.load("bos_org_viewschema", "id,number,treetypeid",
                new QFilter[] {new QFilter("treetypeid.basemaintain", "=", Boolean.FALSE)})) {
            views.put(viewObj.getString("number"), viewObj);
        }
        return views;
    }

    /** A corporation is an org whose pattern is a company pattern. */
    public static boolean isCorporation(DynamicObject orgObj) {
        return isCorporationPattern(orgObj.getDynamicObject("orgpattern"));
    }

    /** Company patterns are those of type 1 or 2; no pattern is none. */
    public static boolean isCorporationPattern(DynamicObject patternObj) {
        return patternObj != null && ("1".equals(patternObj.getString("patterntype")) || "2".equals(patternObj.getString("patterntype")));
    }

    /** An org with a structure of the organization unit type (15) is a business org. */
    public static boolean isBizOrg(DynamicObject bizTypeObj) {
        return Objects.equals(15L, bizTypeObj.getPkValue());
    }

    /** The first pattern (by id) of each pattern type. */
    public static Map<Integer, Long> getOrgPatternMap() {
        Map<Integer, Long> patternMap = new HashMap<>();
        for (DynamicObject pattern : QueryServiceHelper.query("bos_org_pattern", "id,patterntype", null, "id")) {
            patternMap.putIfAbsent(Integer.valueOf(pattern.getString("patterntype")), pattern.getLong("id"));
        }
        return patternMap;
    }

    /**
     * The pattern of an org by its name: a name ending with "公司" (company) is a company (type 2),
     * any other a department (type 4).
     */
    public static Long matchOrgPattern(Map<Integer, Long> patternMap, String name) {
        return patternMap.get(name != null && name.endsWith("公司") ? 2 : 4);
    }

    /** A corporation belongs to itself. */
    public static void setBelongCorporation(DynamicObject orgObj) {
        orgObj.set("belongcorporation", orgObj);
    }
}
