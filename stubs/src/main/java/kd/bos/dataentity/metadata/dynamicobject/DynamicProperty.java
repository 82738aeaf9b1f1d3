/*
 * Stand-in for the host platform's property metadata: one field of an entity, read from the
 * project's entity files (key, column, type, length, referenced entity, or entry type).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty {
    private final String name;
    private final String alias;
    private final String type;
    private final int length;
    private final String refEntity;
    private DynamicObjectType itemType;
    private Object defaultValue;

    public DynamicProperty(String name, String alias, String type, int length, String refEntity) {
        this.name = name;
        this.alias = alias;
        this.type = type;
        this.length = length;
        this.refEntity = refEntity;
    }

    public String getName() {
        return name;
    }

    /** The stand-in holds no display texts: a field is shown by its key. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /** The column the property is stored in. */
    public String getAlias() {
        return alias;
    }

    /** text, long, int, boolean, decimal, date, basedata, multilang or entry. */
    public String getType() {
        return type;
    }

    /** The value a new object starts with, or null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getLength() {
        return length;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    public boolean isRef() {
        return refEntity != null;
    }

    public boolean isLocale() {
        return "multilang".equals(type);
    }
}
