/*
 * The changes of one organization operation, as OrgComparator records them. Data is nested as org
 * id, section ("org" or "structure"), kind ("property", "add" or "delete"), view id (0 for the org
 * itself) and property name. Changed view ids, with 0 for the org itself, and root changes are
 * kept beside it.
 */
package kd.bos.org.opplugin.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrgChangeDataProvider {
    private final Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = new HashMap<>();
    private final Set<Long> changedViewIds = new HashSet<>();
    private final List<OrgChangeData> rootChangeDataList = new ArrayList<>();

    public Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> getData() {
        return data;
    }

    public Set<Long> getChangedViewIds() {
        return changedViewIds;
    }

    public List<OrgChangeData> getRootChangeDataList() {
        return rootChangeDataList;
    }

    private Map<String, OrgChangeData> get(long id, String section, String kind, long viewId) {
        Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> sections = data.get(id);
        Map<String, Map<Long, Map<String, OrgChangeData>>> kinds = sections == null ? null : sections.get(section);
        Map<Long, Map<String, OrgChangeData>> views = kinds == null ? null : kinds.get(kind);
        return views == null ? null : views.get(viewId);
    }

    public OrgChangeData getOrgProperty(long id, String property) {
        Map<String, OrgChangeData> properties = get(id, "org", "property", 0L);
        return properties == null ? null : properties.get(property);
    }

    public OrgChangeData getStructureProperty(long id, long viewId, String property) {
        Map<String, OrgChangeData> properties = get(id, "structure", "property", viewId);
        return properties == null ? null : properties.get(property);
    }

    /** The structure changes of one kind by view id; empty when there are none. */
    public Map<Long, Map<String, OrgChangeData>> getViewChangeData(long id, String kind) {
        Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> sections = data.get(id);
        Map<String, Map<Long, Map<String, OrgChangeData>>> kinds = sections == null ? null : sections.get("structure");
        Map<Long, Map<String, OrgChangeData>> views = kinds == null ? null : kinds.get(kind);
        return views == null ? Collections.emptyMap() : views;
    }

    /** Records a change; view 0 with section "org" is the org itself. */
    public void putChangeData(long id, String section, String kind, long viewId, String property, Object oldValue, Object newValue) {
        data.computeIfAbsent(id, k -> new HashMap<>()).computeIfAbsent(section, k -> new HashMap<>())
                .computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(viewId, k -> new HashMap<>())
                .put(property, new OrgChangeData(oldValue, newValue));
        changedViewIds.add(viewId);
    }

    public void putOrgChangeData(long id, String property, Object oldValue, Object newValue) {
        putChangeData(id, "org", "property", 0L, property, oldValue, newValue);
    }
}
