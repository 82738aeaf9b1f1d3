/*
 * Stand-in for the host platform's organization services, answered from the store: the org
 * configuration (the bos_org_config row), separators, roots. The org sort schema is a system
 * parameter ("sortcode" or "sortnumber"), unset until someone sets it; the edition flag is off
 * unless set. Adding and updating orgs with OrgParam runs the org save operation; freezing and
 * unfreezing mark the orgs' admin-view structure. Each param gets the answer for its org.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeBuilder;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

    /**
     * The child nodes of the param's org (its roots for 0) in its view, in the order of the org sort
     * schema (when one is set), then by long number: orgs that pass its custom filters and range,
     * frozen ones and disabled ones only when it includes them, frozen ones marked when it asks.
     * A node that has children gets an empty child list to fill when it is expanded.
     */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        QFilter viewFilter = param.getOrgViewNumber() == null ? new QFilter("view", "=", param.getOrgViewId())
                : new QFilter("view.number", "=", param.getOrgViewNumber());
        List<QFilter> orgFilters = new ArrayList<>(param.getCustomFilterList());
        if (!param.getOrgRangeList().isEmpty()) {
            orgFilters.add(new QFilter("id", "in", param.getOrgRangeList()));
        }
        Set<Object> allowed = new HashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", orgFilters.toArray(new QFilter[0]))) {
            allowed.add(org.get("id"));
        }
        List<TreeNode> nodes = new ArrayList<>();
        String sortFields = OrgUtils.getOrgSortFields(true);
        String order = sortFields.isEmpty() ? "longnumber" : sortFields + ",longnumber";
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,org.number number,org.name name,org.enable enable,longnumber,isleaf,isfreeze",
                new QFilter[] {viewFilter, new QFilter("parent", "=", param.getId())}, order)) {
            if (!allowed.contains(row.get("org")) || !param.isIncludeFreeze() && row.getBoolean("isfreeze")
                    || !param.isIncludeDisable() && !row.getBoolean("enable")) {
                continue;
            }
            TreeNode node = new TreeNode(String.valueOf(param.getId()), row.getString("org"),
                    formatOrgTreeNodeName(row.getString("number"), row.getString("name")), !row.getBoolean("isleaf"));
            node.setLongNumber(row.getString("longnumber"));
            if (param.isMarkFreeze()) {
                OrgTreeBuilder.updateNodeLabel(node, Map.of("structure.isfreeze", row.getBoolean("isfreeze")), null);
            }
            nodes.add(node);
        }
        return nodes;
    }

    /** The org functions (business types) passing the filter, each as number -> name. */
    public static List<Map<String, String>> getOrgBizSelectorList(QFilter filter) {
        List<Map<String, String>> types = new ArrayList<>();
        for (DynamicObject biz : QueryServiceHelper.query("bos_org_biz", "fnumber,fname", new QFilter[] {filter}, "fnumber")) {
            types.add(Map.of(biz.getString("fnumber"), biz.getString("fname")));
        }
        return types;
    }

    /** The orgs under the orgs in the view (numbered), at any depth, with the orgs themselves when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String orgViewNumber, List<Long> orgIds, boolean includeSelf) {
        DynamicObject viewObj = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[] {new QFilter("number", "=", orgViewNumber)});
        List<Long> ids = new ArrayList<>();
        if (viewObj != null) {
            getAllSubordinateOrgMap(viewObj.getLong("id"), orgIds, includeSelf).values().forEach(ids::addAll);
        }
        return ids;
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

    /** A root org of the admin view. */
    public static void addRoot(OrgParam param) {
        param.setParentId(0L);
        add(List.of(param));
    }

    /** New orgs (ids, numbers, names, patterns, remote ids) under their parents (the root when none) in the duty's view. */
    public static void add(List<OrgParam> params) {
        for (OrgParam param : params) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", param.getCustomOrgId());
            org.set("number", param.getNumber() == null ? param.getYzjOrgId() : param.getNumber());
            org.set("name", param.getName());
            org.set("fyzjorgid", param.getYzjOrgId());
            org.set("orgpattern", param.getOrgPatternId() == null ? null : BusinessDataServiceHelper.loadSingle(param.getOrgPatternId(), "bos_org_pattern"));
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", BusinessDataServiceHelper.loadSingle(dutyViewId(param), "bos_org_viewschema"));
            long parentId = param.getParentId() == null ? getRootOrgId() : param.getParentId();
            row.set("viewparent", parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, "bos_org"));
            setViewProperties(param, row);
            save(param, org);
        }
    }

    /** Changes orgs: the name and remote id when given, the parent in the duty's view unless -1 (or none), its view properties. */
    public static void update(List<OrgParam> params) {
        for (OrgParam param : params) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(param.getId(), "bos_org");
            if (param.getName() != null) {
                org.set("name", param.getName());
            }
            if (param.getYzjOrgId() != null) {
                org.set("fyzjorgid", param.getYzjOrgId());
            }
            for (DynamicObject row : org.getDynamicObjectCollection("structure")) {
                if (row.getDynamicObject("view").getLong("id") != dutyViewId(param)) {
                    continue;
                }
                if (param.getParentId() != null && param.getParentId() != -1L) {
                    row.set("viewparent", BusinessDataServiceHelper.loadSingle(param.getParentId(), "bos_org"));
                }
                setViewProperties(param, row);
            }
            save(param, org);
        }
    }

    public static void freeze(List<OrgParam> params) {
        setFreeze(params, true);
    }

    public static void unFreeze(List<OrgParam> params) {
        setFreeze(params, false);
    }

    private static void setFreeze(List<OrgParam> params, boolean freeze) {
        for (OrgParam param : params) {
            DynamicObject[] rows = BusinessDataServiceHelper.load("bos_org_structure", "id,isfreeze,sealuptime",
                    new QFilter[] {new QFilter("view", "=", 1L), new QFilter("org", "=", param.getId())});
            for (DynamicObject row : rows) {
                row.set("isfreeze", freeze);
                row.set("sealuptime", freeze ? new Date() : null);
            }
            SaveServiceHelper.save(rows);
            param.setSuccess(rows.length > 0);
            param.setMsg(rows.length > 0 ? null : "org " + param.getId() + " has no admin structure");
        }
    }

    private static long dutyViewId(OrgParam param) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                new QFilter[] {new QFilter("number", "=", param.getDuty() == null ? "01" : param.getDuty())});
        return view == null ? 1L : view.getLong("id");
    }

    private static void setViewProperties(OrgParam param, DynamicObject row) {
        OrgDutyView view = param.getMultiViewMap() == null ? null : param.getMultiViewMap().get(param.getDuty());
        if (view != null && view.getPropertyMap() != null) {
            view.getPropertyMap().forEach(row::set);
        }
    }

    private static void save(OrgParam param, DynamicObject org) {
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[] {org}, OperateOption.create());
        param.setSuccess(result.isSuccess());
        StringBuilder msg = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(info -> msg.append(info.getMessage()).append(' '));
        param.setMsg(result.isSuccess() ? null : msg.toString().trim());
    }
}
