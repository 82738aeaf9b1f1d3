/*
 * Stand-in for the host platform's data object: the values of one row of an entity type, with its
 * reference values as objects and its entries as collections.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    /** An object of the type that stands for the one with the primary key (a reference). */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry()) {
                values.put(property.getName(), new DynamicObjectCollection(property.getItemType(), this));
            } else if (property.getDefaultValue() != null) {
                values.put(property.getName(), property.getDefaultValue());
            } else if ("text".equals(property.getType())) {
                // text starts empty, as on the platform
                values.put(property.getName(), "");
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        return property;
    }

    /** A field's value; "<reference>_id" answers the referenced object's id. */
    public Object get(String name) {
        if (type.getProperty(name) == null && name.endsWith("_id")) {
            DynamicProperty reference = type.getProperty(name.substring(0, name.length() - 3));
            if (reference != null && reference.isRef()) {
                Object value = values.get(reference.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? 0L : value;
            }
        }
        return values.get(property(name).getName());
    }

    public Object get(DynamicProperty property) {
        return values.get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty property = property(name);
        if (property.isLocale() && value != null && !(value instanceof LocaleString)) {
            value = new LocaleString(value.toString());
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        Object pk = type.getPrimaryKey() == null ? null : values.get("id");
        return pk == null && type.getPrimaryKey() != null ? 0L : pk;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        return (LocaleString) get(name);
    }

    /** The values, with a reference shown by its id, so that cycles end. */
    @Override
    public String toString() {
        Map<String, Object> shown = new HashMap<>();
        values.forEach((key, value) -> shown.put(key, value instanceof DynamicObject ? "#" + ((DynamicObject) value).getPkValue() : value));
        return type.getName() + shown;
    }
}
