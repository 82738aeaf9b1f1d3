/*
 * Part of the host stand-in: the rows of every entity in an in-memory H2 database. Tables come
 * from the entity files; multi-language fields live in <table>_l (fid, flocaleid, columns). Flags
 * are stored as the platform stores them, the characters '1' and '0', so the given SQL runs as is.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Store {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static Connection connection;

    private Store() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:bos;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and creates those of all entity files anew. */
    public static void reset() {
        execute("DROP ALL OBJECTS");
        for (String name : Metadata.names("entity")) {
            createTables(Metadata.entity(name));
        }
    }

    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    private static void createTables(DynamicObjectType type) {
        String table = type.getAlias();
        execute("CREATE TABLE IF NOT EXISTS " + table + " (fid BIGINT PRIMARY KEY)");
        if (type.getParentColumn() != null) {
            execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + type.getParentColumn() + " BIGINT");
            execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS fseq INT");
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                createTables(property.getItemType());
            } else if (property.isLocale()) {
                execute("CREATE TABLE IF NOT EXISTS " + table + "_l (fid BIGINT, flocaleid VARCHAR(20))");
                execute("ALTER TABLE " + table + "_l ADD COLUMN IF NOT EXISTS " + property.getAlias() + " " + sqlType(property));
            } else if (!"fid".equals(property.getAlias())) {
                execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + property.getAlias() + " " + sqlType(property));
            }
        }
    }

    private static String sqlType(DynamicProperty property) {
        if (property.isRef()) {
            return "BIGINT DEFAULT 0";
        }
        switch (property.getType()) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "decimal":
                return "DECIMAL(23,10)";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR(" + property.getLength() + ")";
        }
    }

    public static void execute(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    /** Reads the rows of a table as column -> value maps, columns in lower case. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                int count = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= count; i++) {
                        row.put(resultSet.getMetaData().getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    /** One read of the store: each entity's objects are built once and shared by references. */
    public static class Session {
        private final Map<String, Map<Long, DynamicObject>> loaded = new HashMap<>();

        public List<DynamicObject> all(String entityName) {
            return new ArrayList<>(objects(entityName).values());
        }

        public DynamicObject find(String entityName, long id) {
            return id == 0L ? null : objects(entityName).get(id);
        }

        private Map<Long, DynamicObject> objects(String entityName) {
            Map<Long, DynamicObject> objects = loaded.get(entityName);
            if (objects == null) {
                objects = new LinkedHashMap<>();
                loaded.put(entityName, objects);
                List<Object[]> refs = new ArrayList<>();
                for (DynamicObject object : read(Metadata.entity(entityName), null, null, refs)) {
                    objects.put((Long) object.getPkValue(), object);
                }
                // References are filled once every object of the entity exists, so cycles end.
                for (Object[] ref : refs) {
                    DynamicProperty property = (DynamicProperty) ref[1];
                    ((DynamicObject) ref[0]).set(property.getName(), find(property.getRefEntity(), (Long) ref[2]));
                }
            }
            return objects;
        }

        private List<DynamicObject> read(DynamicObjectType type, String parentColumn, Object parentId, List<Object[]> refs) {
            String table = type.getAlias();
            String sql = "SELECT * FROM " + table + (parentColumn == null ? " ORDER BY fid" : " WHERE " + parentColumn + " = ? ORDER BY fseq, fid");
            List<Map<String, Object>> rows = parentColumn == null ? rows(sql) : rows(sql, parentId);
            Map<Long, List<Map<String, Object>>> locales = new HashMap<>();
            boolean hasLocale = type.getProperties().stream().anyMatch(DynamicProperty::isLocale);
            if (hasLocale && !rows.isEmpty()) {
                for (Map<String, Object> row : rows("SELECT * FROM " + table + "_l")) {
                    locales.computeIfAbsent(((Number) row.get("fid")).longValue(), k -> new ArrayList<>()).add(row);
                }
            }
            List<DynamicObject> objects = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                DynamicObject object = new DynamicObject(type);
                object.getDataEntityState().setFromDatabase(true);
                long id = ((Number) row.get("fid")).longValue();
                for (DynamicProperty property : type.getProperties()) {
                    String column = property.getAlias() == null ? null : property.getAlias().toLowerCase();
                    if (property.isEntry()) {
                        DynamicObjectCollection collection = object.getDynamicObjectCollection(property.getName());
                        collection.addAll(read(property.getItemType(), property.getItemType().getParentColumn(), id, refs));
                    } else if (property.isLocale()) {
                        LocaleString text = new LocaleString();
                        for (Map<String, Object> locale : locales.getOrDefault(id, new ArrayList<>())) {
                            if (locale.get(column) != null) {
                                text.put((String) locale.get("flocaleid"), (String) locale.get(column));
                            }
                        }
                        object.set(property.getName(), text);
                    } else if (property.isRef()) {
                        refs.add(new Object[] {object, property, row.get(column) == null ? 0L : ((Number) row.get(column)).longValue()});
                    } else {
                        object.set(property.getName(), fromColumn(property, row.get(column)));
                    }
                }
                objects.add(object);
            }
            return objects;
        }
    }

    private static Object fromColumn(DynamicProperty property, Object value) {
        if (value == null) {
            return "text".equals(property.getType()) ? "" : null;
        }
        switch (property.getType()) {
            case "long":
                return ((Number) value).longValue();
            case "int":
                return ((Number) value).intValue();
            case "decimal":
                return (BigDecimal) value;
            case "date":
                return new Date(((Timestamp) value).getTime());
            case "boolean":
                return "1".equals(value.toString().trim());
            default:
                return value;
        }
    }

    private static Object toColumn(DynamicProperty property, Object value) {
        if ("boolean".equals(property.getType())) {
            return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())) ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /** Inserts or updates the object and its entries; a new object or row gets an id. */
    public static void save(DynamicObject object) {
        write(object, null, null, 0);
    }

    private static void write(DynamicObject object, String parentColumn, Object parentId, int seq) {
        DynamicObjectType type = object.getDataEntityType();
        if ((Long) object.getPkValue() == 0L) {
            object.set("id", genLongId());
        }
        Object id = object.getPkValue();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add("fid");
        values.add(id);
        if (parentColumn != null) {
            columns.add(parentColumn);
            values.add(parentId);
            columns.add("fseq");
            values.add(seq);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() || property.isLocale() || columns.contains(property.getAlias())) {
                continue;
            }
            columns.add(property.getAlias());
            Object value = toColumn(property, object.get(property));
            values.add(value == null && (property.isRef() || "long".equals(property.getType())) ? 0L : value);
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        execute("MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY (fid) VALUES (" + marks + ")", values.toArray());
        object.getDataEntityState().setFromDatabase(true);
        writeLocales(object);
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                DynamicObjectType itemType = property.getItemType();
                List<Object> kept = new ArrayList<>();
                int index = 0;
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    write(row, itemType.getParentColumn(), id, index++);
                    kept.add(row.getPkValue());
                }
                for (Map<String, Object> old : rows("SELECT fid FROM " + itemType.getAlias() + " WHERE " + itemType.getParentColumn() + " = ?", id)) {
                    if (!kept.contains(((Number) old.get("fid")).longValue())) {
                        delete(itemType, ((Number) old.get("fid")).longValue());
                    }
                }
            }
        }
    }

    private static void writeLocales(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        for (DynamicProperty property : type.getProperties()) {
            if (property.isLocale()) {
                LocaleString text = (LocaleString) object.get(property);
                if (text != null) {
                    text.forEach((locale, value) -> byLocale.computeIfAbsent(locale, k -> new LinkedHashMap<>()).put(property.getAlias(), value));
                }
            }
        }
        if (type.getProperties().stream().anyMatch(DynamicProperty::isLocale)) {
            execute("DELETE FROM " + type.getAlias() + "_l WHERE fid = ?", object.getPkValue());
        }
        for (Map.Entry<String, Map<String, String>> locale : byLocale.entrySet()) {
            List<Object> values = new ArrayList<>();
            values.add(object.getPkValue());
            values.add(locale.getKey());
            values.addAll(locale.getValue().values());
            execute("INSERT INTO " + type.getAlias() + "_l (fid, flocaleid, " + String.join(",", locale.getValue().keySet()) + ") VALUES ("
                    + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")", values.toArray());
        }
    }

    /** Deletes a row, its multi-language rows and its entry rows. */
    public static void delete(DynamicObjectType type, long id) {
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                DynamicObjectType itemType = property.getItemType();
                for (Map<String, Object> row : rows("SELECT fid FROM " + itemType.getAlias() + " WHERE " + itemType.getParentColumn() + " = ?", id)) {
                    delete(itemType, ((Number) row.get("fid")).longValue());
                }
            }
        }
        if (type.getProperties().stream().anyMatch(DynamicProperty::isLocale)) {
            execute("DELETE FROM " + type.getAlias() + "_l WHERE fid = ?", id);
        }
        execute("DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
    }

}
