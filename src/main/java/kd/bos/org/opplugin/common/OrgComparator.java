/*
 * Records what a batch of organizations changes against what is stored, into the operation's
 * change provider. A new org records its own view 0 and every structure row as "add"; a stored org
 * records its changed properties (view 0), and per view the structure rows added, deleted and
 * changed. A structure row's viewparent is recorded as the parent id, 0 for none: an added row
 * has no old value, and a deleted row keeps its stored parent as new value (0 for a root).
 */
package kd.bos.org.opplugin.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * compare first loads, in one call, the stored copies the caller's map lacks for orgs read from
 * the database, and adds them to that map; then it walks orgList in order. Each org's structure
 * rows are keyed by view id, and stored and current values pass through value, which turns
 * references into ids and blank text into null, before same decides whether they differ. Only
 * differences reach the provider taken from the shared OrgOpContext, and the context is marked
 * compared once every org is done.
 */
public class OrgComparator {

    private static final String VIEW_PARENT = "viewparent";
    private final OrgOpContext orgOpContext;
    /** Stored orgs by id; those missing are loaded by compare. */
    private final Map<Object, DynamicObject> storedOrgMap;
    private final List<DynamicObject> orgList;
    private final OrgChangeDataProvider changeDataProvider;

    public OrgComparator(OrgOpContext orgOpContext, Map<Object, DynamicObject> storedOrgMap, List<DynamicObject> orgList) {
        this.orgOpContext = orgOpContext;
        this.storedOrgMap = storedOrgMap;
        this.orgList = orgList;
        this.changeDataProvider = orgOpContext.getChangeDataProvider();
    }

    public void compare() {
        loadStoredOrgs();
        for (DynamicObject orgObj : orgList) {
            long id = orgObj.getLong("id");
            // An org read from the database whose stored copy still is not in the map after
            // loading is handled like a new org.
            DynamicObject storedObj = orgObj.getDataEntityState().getFromDatabase() ? storedOrgMap.get(id) : null;
            if (storedObj == null) {
                // A new org records no property changes, only the marker 0 among the changed view
                // ids.
                changeDataProvider.getChangedViewIds().add(0L);
                for (Map.Entry<Long, DynamicObject> rowEntry : rowsByView(orgObj).entrySet()) {
                    putRow(id, "add", rowEntry.getKey(), null, rowEntry.getValue());
                }
                continue;
            }
            compareOrg(id, storedObj, orgObj);
            // Only the first row of each view takes part, so a second row for the same view is
            // never compared or recorded.
            Map<Long, DynamicObject> storedRows = rowsByView(storedObj);
            Map<Long, DynamicObject> rows = rowsByView(orgObj);
            for (Map.Entry<Long, DynamicObject> rowEntry : rows.entrySet()) {
                DynamicObject storedRow = storedRows.get(rowEntry.getKey());
                if (storedRow == null) {
                    putRow(id, "add", rowEntry.getKey(), null, rowEntry.getValue());
                } else {
                    compareRow(id, rowEntry.getKey(), storedRow, rowEntry.getValue());
                }
            }
            // This second pass finds only views that have a stored row but no current row; views
            // present on both sides were handled above.
            for (Map.Entry<Long, DynamicObject> storedEntry : storedRows.entrySet()) {
                if (!rows.containsKey(storedEntry.getKey())) {
                    putRow(id, "delete", storedEntry.getKey(), storedEntry.getValue(), null);
                }
            }
        }
        orgOpContext.setCompared(true);
    }

    private void loadStoredOrgs() {
        List<Object> ids = new ArrayList<>(orgList.size());
        String entityName = null;
        for (DynamicObject orgObj : orgList) {
            // Orgs already in the map are not loaded again, and all loaded ids go to one load
            // under the entity name of the last org found, so the batch is read as a single entity
            // type.
            if (orgObj.getDataEntityState().getFromDatabase() && !storedOrgMap.containsKey(orgObj.getLong("id"))) {
                ids.add(orgObj.getLong("id"));
                entityName = orgObj.getDataEntityType().getName();
            }
        }
        // With no id to load, no query is made.
        if (!ids.isEmpty()) {
            for (DynamicObject storedObj : BusinessDataServiceHelper.load(ids.toArray(), entityName)) {
                storedOrgMap.put(storedObj.getLong("id"), storedObj);
            }
        }
    }

    private static Map<Long, DynamicObject> rowsByView(DynamicObject orgObj) {
        // Insertion order keeps the changes in the order of the structure collection.
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
        for (DynamicObject row : structureCol) {
            DynamicObject viewObj = row.getDynamicObject("view");
            if (viewObj != null) {
                rows.putIfAbsent(viewObj.getLong("id"), row);
            }
        }
        return rows;
    }

    private void compareOrg(long id, DynamicObject storedObj, DynamicObject orgObj) {
        for (DynamicProperty property : orgObj.getDataEntityType().getProperties()) {
            // Entry properties such as structure are skipped here because their rows are compared
            // per view below.
            if (property.isEntry() || "id".equals(property.getName())) {
                continue;
            }
            Object oldValue = value(storedObj.get(property));
            Object newValue = value(orgObj.get(property));
            if (!same(oldValue, newValue)) {
                changeDataProvider.putOrgChangeData(id, property.getName(), oldValue, newValue);
            }
        }
    }

    private void compareRow(long id, long viewId, DynamicObject storedRow, DynamicObject row) {
        for (DynamicProperty property : row.getDataEntityType().getProperties()) {
            if (skipped(property)) {
                continue;
            }
            // A missing parent reads as 0, so a row whose parent goes from none to org 100000
            // records old 0 and new 100000.
            Object oldValue = value(storedRow.get(property), property);
            Object newValue = value(row.get(property), property);
            if (!same(oldValue, newValue)) {
                changeDataProvider.putChangeData(id, "structure", "property", viewId, property.getName(), oldValue, newValue);
            }
        }
    }

    /** Records every property of an added (old row null) or deleted (new row null) structure row. */
    private void putRow(long id, String kind, long viewId, DynamicObject storedRow, DynamicObject row) {
        // The properties come from whichever row exists, since one side is null.
        DynamicObject source = row == null ? storedRow : row;
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            if (skipped(property)) {
                continue;
            }
            Object oldValue = storedRow == null ? null : value(storedRow.get(property), property);
            // For example, a deleted row with stored parent 100000 and sort code "5" records
            // viewparent old 100000 and new 100000, and sortcode old "5" and new null.
            Object newValue = row == null ? (VIEW_PARENT.equals(property.getName()) ? oldValue : null) : value(row.get(property), property);
            changeDataProvider.putChangeData(id, "structure", kind, viewId, property.getName(), oldValue, newValue);
        }
    }

    private static boolean skipped(DynamicProperty property) {
        // The view is already carried as the viewId key of every record, so it is not recorded as
        // a property.
        return "id".equals(property.getName()) || "view".equals(property.getName()) || "vieworg".equals(property.getName());
    }

    private static Object value(Object value, DynamicProperty property) {
        Object result = value(value);
        return result == null && VIEW_PARENT.equals(property.getName()) ? Long.valueOf(0L) : result;
    }

    /** A reference is compared by its id, a blank text as none. */
    private static Object value(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            return null;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        // Locale texts are compared as maps of their non-empty texts, so a locale holding an empty
        // text matches a locale that is absent.
        if (a instanceof ILocaleString || b instanceof ILocaleString) {
            return Objects.equals(texts(a), texts(b));
        }
        // Null counts as false here, so null and FALSE are the same.
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.TRUE.equals(a) == Boolean.TRUE.equals(b);
        }
        // compareTo ignores type and scale, so Integer 5 matches Long 5 and 1.0 matches 1.00; a
        // number against null still differs.
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        // Dates are compared by epoch milliseconds, whatever Date subclass each side is.
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return Objects.equals(a, b);
    }

    private static Map<String, String> texts(Object value) {
        Map<String, String> texts = new HashMap<>();
        // A null value gives an empty map, so null matches a locale string whose texts are all
        // blank.
        if (value != null) {
            ((ILocaleString) value).forEach((locale, text) -> {
                if (text != null && !text.isEmpty()) {
                    texts.put(locale, text);
                }
            });
        }
        return texts;
    }
}
