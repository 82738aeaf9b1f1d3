/*
 * Part of the host stand-in: evaluates queries in Java over the objects of a store session.
 * Paths are dotted ("view.treetypeid", "structure.isfreeze"); an entry named in a query's select,
 * filters or order gives one row per entry row, as a join would.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** A main object with the entry rows bound for one result row. */
    private static class Row {
        final DynamicObject object;
        final Map<String, DynamicObject> entries;

        Row(DynamicObject object, Map<String, DynamicObject> entries) {
            this.object = object;
            this.entries = entries;
        }

        List<Object> values(String path) {
            List<String> segments = new ArrayList<>(Arrays.asList(path.trim().split("\\.")));
            List<Object> current = new ArrayList<>();
            if (segments.size() > 1 && entries.containsKey(segments.get(0))) {
                current.add(entries.get(segments.remove(0)));
            } else {
                current.add(object);
            }
            for (String segment : segments) {
                List<Object> next = new ArrayList<>();
                for (Object item : current) {
                    if (item instanceof DynamicObject) {
                        step((DynamicObject) item, segment, next);
                    }
                }
                current = next;
            }
            List<Object> values = new ArrayList<>();
            for (Object value : current) {
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                        : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
            }
            return values;
        }

        private static void step(DynamicObject item, String segment, List<Object> next) {
            DynamicObjectType type = item.getDataEntityType();
            DynamicProperty property = type.getProperty(segment);
            if (property == null && segment.endsWith("_id") && type.getProperty(segment.substring(0, segment.length() - 3)) != null) {
                DynamicObject ref = item.getDynamicObject(segment.substring(0, segment.length() - 3));
                next.add(ref == null ? 0L : ref.getPkValue());
                return;
            }
            if (property == null) {
                throw new IllegalArgumentException("No property " + segment + " in " + type.getName());
            }
            Object value = item.get(property);
            if (value instanceof DynamicObjectCollection) {
                next.addAll((DynamicObjectCollection) value);
            } else {
                next.add(value == null && property.isRef() ? 0L : value);
            }
        }
    }

    /** The entries the paths reach into. */
    private static Set<String> entryNames(MainEntityType type, List<String> paths) {
        Set<String> entryNames = new LinkedHashSet<>();
        for (String path : paths) {
            String first = path.trim().split("[.\\s]")[0];
            DynamicProperty property = type.getProperty(first);
            if (path.contains(".") && property != null && property.isEntry()) {
                entryNames.add(first);
            }
        }
        return entryNames;
    }

    private static List<Row> rows(MainEntityType type, List<DynamicObject> objects, List<String> paths) {
        Set<String> entryNames = entryNames(type, paths);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : objects) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            bindings.add(new HashMap<>());
            for (String entryName : entryNames) {
                List<Map<String, DynamicObject>> wider = new ArrayList<>();
                DynamicObjectCollection entryRows = object.getDynamicObjectCollection(entryName);
                for (Map<String, DynamicObject> binding : bindings) {
                    for (DynamicObject entryRow : entryRows.isEmpty() ? Arrays.asList((DynamicObject) null) : entryRows) {
                        Map<String, DynamicObject> copy = new HashMap<>(binding);
                        copy.put(entryName, entryRow);
                        wider.add(copy);
                    }
                }
                bindings = wider;
            }
            for (Map<String, DynamicObject> binding : bindings) {
                rows.add(new Row(object, binding));
            }
        }
        return rows;
    }

    private static List<String> split(String fields) {
        List<String> list = new ArrayList<>();
        if (fields != null) {
            for (String field : fields.split(",")) {
                if (!field.trim().isEmpty()) {
                    list.add(field.trim());
                }
            }
        }
        return list;
    }

    private static List<Row> select(String entityName, List<String> paths, QFilter[] filters, String orderBy) {
        MainEntityType type = Metadata.entity(entityName);
        List<String> all = new ArrayList<>(paths);
        List<QFilter> filterList = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filterList.add(filter);
                    all.addAll(filter.getProperties());
                }
            }
        }
        List<String[]> orders = new ArrayList<>();
        for (String order : split(orderBy)) {
            String[] parts = order.split("\\s+");
            orders.add(parts);
            all.add(parts[0]);
        }
        List<Row> rows = new ArrayList<>();
        for (Row row : rows(type, new Store.Session().all(entityName), all)) {
            if (filterList.stream().allMatch(filter -> filter.test(row::values))) {
                rows.add(row);
            }
        }
        Comparator<Row> comparator = null;
        for (String[] order : orders) {
            Comparator<Row> next = (a, b) -> QFilter.compare(first(a.values(order[0])), first(b.values(order[0])));
            if (order.length > 1 && "desc".equalsIgnoreCase(order[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
        return rows;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Plain result rows: one property per selected field, named by its alias or path. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        // This count path loads whole objects, so each matching object counts once even when the
        // filters reach into an entry. SQL count(1) over a join would instead count every joined
        // row that passes.
        if (selectFields.trim().toLowerCase().startsWith("count(1)")) {
            // a count of the objects: one row whose column (named after the alias) holds it
            String[] parts = selectFields.trim().split("\\s+");
            DynamicObjectType countType = new DynamicObjectType(entityName);
            countType.addProperty(new DynamicProperty(parts[parts.length - 1], parts[parts.length - 1], "any", 0, null));
            DynamicObjectCollection counted = new DynamicObjectCollection(countType, null);
            DynamicObject count = new DynamicObject(countType);
            count.set(parts[parts.length - 1], load(entityName, filters, null).length);
            counted.add(count);
            return counted;
        }
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : split(selectFields)) {
            String[] parts = field.split("\\s+(?i:as\\s+)?");
            columns.put(parts.length > 1 ? parts[parts.length - 1] : parts[0], parts[0]);
        }
        DynamicObjectType resultType = new DynamicObjectType(entityName);
        for (String alias : columns.keySet()) {
            resultType.addProperty(new DynamicProperty(alias, alias, "any", 0, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(resultType, null);
        // Entry rows bound only by the filters give one result per object, as EXISTS would.
        List<String> shown = new ArrayList<>(columns.values());
        shown.addAll(split(orderBy));
        Set<String> shownEntries = entryNames(Metadata.entity(entityName), shown);
        Set<List<Object>> seen = new java.util.HashSet<>();
        for (Row row : select(entityName, new ArrayList<>(columns.values()), filters, orderBy)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            List<Object> key = new ArrayList<>();
            key.add(row.object);
            shownEntries.forEach(entryName -> key.add(row.entries.get(entryName)));
            if (!seen.add(key)) {
                continue;
            }
            DynamicObject item = new DynamicObject(resultType);
            columns.forEach((alias, path) -> item.set(alias, first(row.values(path))));
            result.add(item);
        }
        return result;
    }

    /** Whole objects that have at least one row passing the filters. */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy) {
        Set<DynamicObject> objects = new LinkedHashSet<>();
        for (Row row : select(entityName, new ArrayList<>(), filters, orderBy)) {
            objects.add(row.object);
        }
        return objects.toArray(new DynamicObject[0]);
    }
}
