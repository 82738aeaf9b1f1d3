/*
 * After an org save: orgs whose number, name or parent changed hand their new long number, full
 * name and level down to the stored orgs under them in each view; parents that gained or lost
 * children get their leaf flag anew; orgs with a new remote id pass it to their children's view-1
 * rows; the org caches are cleared.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgSaveOpServiceAfterTrans extends AbstractOrgSaveOpService {

    public OrgSaveOpServiceAfterTrans(OrgOpContext orgOpContext, DynamicObject[] dataEntities, Map<String, Object> changedDataMap) {
        super(orgOpContext, dataEntities, changedDataMap);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute() {
        Map<Long, ?> propertyChanged = (Map<Long, ?>) changedDataMap.get("propertyChanged");
        if (!propertyChanged.isEmpty()) {
            updateSubStructures(propertyChanged.keySet());
        }
        updateLeaf((Map<Long, Set<Long>>) changedDataMap.get("leafChanged"));
        updateYzjParentOrgId((Map<Long, String>) changedDataMap.get("yzjChanged"));
        CacheManager.removeCache("bos_org");
        CacheManager.removeCache("bos_adminorg");
        CacheManager.removeCache("bos_org_structure");
    }

    /** Rebuilds, view by view, the rows under each changed org from that org's row down. */
    private void updateSubStructures(Set<Long> orgIds) {
        OrgSeparation separation = orgOpContext.getConfigProvider().getOrgSeparation();
        DynamicObject[] rows = BusinessDataServiceHelper.load("bos_org_structure", "id,org,view,parent,longnumber,fullname,level",
                new QFilter[] {new QFilter("org", "in", orgIds)});
        for (DynamicObject row : rows) {
            long viewId = row.getLong("view");
            Map<Long, List<DynamicObject>> childrenMap = new HashMap<>();
            for (DynamicObject viewRow : BusinessDataServiceHelper.load("bos_org_structure", "id,org,parent,longnumber,fullname,level",
                    new QFilter[] {new QFilter("view", "=", viewId)})) {
                childrenMap.computeIfAbsent(viewRow.getLong("parent"), k -> new ArrayList<>()).add(viewRow);
            }
            List<DynamicObject> changedRows = new ArrayList<>();
            updateChildren(row, childrenMap, separation, changedRows);
            SaveServiceHelper.save(changedRows.toArray(new DynamicObject[0]));
        }
    }

    private void updateChildren(DynamicObject parentRow, Map<Long, List<DynamicObject>> childrenMap, OrgSeparation separation,
            List<DynamicObject> changedRows) {
        for (DynamicObject child : childrenMap.getOrDefault(parentRow.getLong("org"), new ArrayList<>())) {
            DynamicObject childOrg = child.getDynamicObject("org");
            child.set("longnumber", parentRow.getString("longnumber") + separation.getLongNumberSep() + childOrg.getString("number"));
            child.set("level", parentRow.getInt("level") + 1);
            child.set("fullname", OrgViewUtils.getFullName(parentRow.getLocaleString("fullname"), childOrg.getLocaleString("name"),
                    separation.getFullNameSep()));
            changedRows.add(child);
            updateChildren(child, childrenMap, separation, changedRows);
        }
    }

    /** A parent is a leaf in a view when no org of the view stands under it. */
    private void updateLeaf(Map<Long, Set<Long>> leafChanged) {
        List<DynamicObject> changedRows = new ArrayList<>();
        for (Map.Entry<Long, Set<Long>> viewEntry : leafChanged.entrySet()) {
            for (Long parentId : viewEntry.getValue()) {
                DynamicObject parentRow = BusinessDataServiceHelper.loadSingle("bos_org_structure", "id,isleaf",
                        new QFilter[] {new QFilter("org", "=", parentId), new QFilter("view", "=", viewEntry.getKey())});
                if (parentRow == null) {
                    continue;
                }
                boolean isLeaf = !QueryServiceHelper.exists("bos_org_structure",
                        new QFilter[] {new QFilter("parent", "=", parentId), new QFilter("view", "=", viewEntry.getKey())});
                if (parentRow.getBoolean("isleaf") != isLeaf) {
                    parentRow.set("isleaf", isLeaf);
                    changedRows.add(parentRow);
                }
            }
        }
        SaveServiceHelper.save(changedRows.toArray(new DynamicObject[0]));
    }

    /** The view-1 rows under an org with a new remote id point at that id. */
    private void updateYzjParentOrgId(Map<Long, String> yzjChanged) {
        List<DynamicObject> changedRows = new ArrayList<>();
        for (Map.Entry<Long, String> entry : yzjChanged.entrySet()) {
            for (DynamicObject child : BusinessDataServiceHelper.load("bos_org_structure", "id,yzjparentorgid",
                    new QFilter[] {new QFilter("parent", "=", entry.getKey()), new QFilter("view", "=", 1L)})) {
                child.set("yzjparentorgid", entry.getValue());
                changedRows.add(child);
            }
        }
        SaveServiceHelper.save(changedRows.toArray(new DynamicObject[0]));
    }
}
