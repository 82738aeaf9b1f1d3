/*
 * Sorts a batch of organizations by their relations in each view to check: the context's
 * viewSortedOrgMap gets, per view, the orgs whose parent is outside the batch, each with its
 * children of the batch nested under "children". Each entry carries id, parentId (0 for a root),
 * its structure row and its parent's structure row (from the batch or the store). Before a save,
 * parents come before children, so each row's long number, full name and level are derived from
 * its parent's, a view-1 row takes its parent's remote id as its remote parent, and a new row
 * without children in the batch is a leaf.
 */
package kd.bos.org.opplugin.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgSorter {

    private final OrgOpContext orgOpContext;
    private final ExtendedDataEntity[] dataEntities;
    private final Set<Long> viewIds;
    private final boolean validateAndSave;
    /** Stored parent orgs read for this sort, by id. */
    private final Map<Long, DynamicObject> storedParentMap = new HashMap<>();

    public OrgSorter(OrgOpContext orgOpContext, ExtendedDataEntity[] dataEntities, Set<Long> viewIds, boolean validateAndSave) {
        this.orgOpContext = orgOpContext;
        this.dataEntities = dataEntities;
        this.viewIds = viewIds;
        this.validateAndSave = validateAndSave;
    }

    public void sort() {
        for (Long viewId : new TreeSet<>(viewIds)) {
            Map<Object, Map<String, Object>> entries = new LinkedHashMap<>();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject orgObj = dataEntity.getDataEntity();
                DynamicObject row = findRow(orgObj, viewId);
                if (row == null) {
                    continue;
                }
                Map<String, Object> entry = new HashMap<>();
                entry.put("id", orgObj.getLong("id"));
                DynamicObject parentObj = row.getDynamicObject("viewparent");
                entry.put("parentId", parentObj == null ? 0L : parentObj.getLong("id"));
                entry.put("structure", row);
                entries.put(orgObj.getLong("id"), entry);
            }
            if (entries.isEmpty()) {
                continue;
            }
            Map<Object, Map<String, Object>> sortedOrgMap = new LinkedHashMap<>();
            for (Map<String, Object> entry : entries.values()) {
                Map<String, Object> parentEntry = entries.get(entry.get("parentId"));
                if (parentEntry != null && parentEntry != entry) {
                    entry.put("structure.viewparent", parentEntry.get("structure"));
                    children(parentEntry).put(entry.get("id"), entry);
                } else {
                    entry.put("structure.viewparent", storedParentRow((Long) entry.get("parentId"), viewId));
                    sortedOrgMap.put(entry.get("id"), entry);
                }
            }
            // Orgs that are each other's parents in the batch reach no top entry; they stay on top
            // so that their checks still see them.
            for (Map<String, Object> entry : entries.values()) {
                if (!reachable(sortedOrgMap, entry)) {
                    sortedOrgMap.put(entry.get("id"), entry);
                }
            }
            orgOpContext.getViewSortedOrgMap().put(viewId, sortedOrgMap);
            if (validateAndSave) {
                OrgSeparation separation = orgOpContext.getConfigProvider().getOrgSeparation();
                for (Map<String, Object> entry : sortedOrgMap.values()) {
                    derive(entry, viewId, separation, new HashSet<>());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Map<String, Object>> children(Map<String, Object> entry) {
        return (Map<Object, Map<String, Object>>) entry.computeIfAbsent("children", k -> new LinkedHashMap<>());
    }

    private static boolean reachable(Map<Object, Map<String, Object>> level, Map<String, Object> target) {
        for (Map<String, Object> entry : level.values()) {
            if (entry == target || entry.containsKey("children") && reachable(children(entry), target)) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject findRow(DynamicObject orgObj, long viewId) {
        for (DynamicObject row : orgObj.getDynamicObjectCollection("structure")) {
            DynamicObject viewObj = row.getDynamicObject("view");
            if (viewObj != null && viewObj.getLong("id") == viewId) {
                return row;
            }
        }
        return null;
    }

    private DynamicObject storedParentRow(long parentId, long viewId) {
        if (parentId == 0L) {
            return null;
        }
        DynamicObject parentObj = storedParentMap.computeIfAbsent(parentId, id -> BusinessDataServiceHelper.loadSingle(id, "bos_org"));
        return parentObj == null ? null : findRow(parentObj, viewId);
    }

    /** Derives the row from its parent's row, then its children from it. */
    private void derive(Map<String, Object> entry, long viewId, OrgSeparation separation, Set<Object> done) {
        if (!done.add(entry.get("id"))) {
            return;
        }
        DynamicObject row = (DynamicObject) entry.get("structure");
        DynamicObject parentRow = (DynamicObject) entry.get("structure.viewparent");
        DynamicObject orgObj = orgOpContext.getDataEntityMap().get(entry.get("id")).getDataEntity();
        String number = orgObj.getString("number");
        if (parentRow == null) {
            row.set("longnumber", number);
            row.set("level", 1);
        } else {
            row.set("longnumber", parentRow.getString("longnumber") + separation.getLongNumberSep() + number);
            row.set("level", parentRow.getInt("level") + 1);
            // In view 1 the parent's remote id is the remote parent this row is moved under.
            if (viewId == 1L && StringUtils.isNotBlank(parentRow.getString("yzjorgid"))) {
                row.set("yzjparentorgid", parentRow.getString("yzjorgid"));
            }
        }
        row.set("fullname", OrgViewUtils.getFullName(parentRow == null ? null : parentRow.getLocaleString("fullname"),
                orgObj.getLocaleString("name"), separation.getFullNameSep()));
        if (!row.getDataEntityState().getFromDatabase()) {
            row.set("isleaf", !entry.containsKey("children"));
        }
        if (entry.containsKey("children")) {
            for (Map<String, Object> child : children(entry).values()) {
                derive(child, viewId, separation, done);
            }
        }
    }
}
