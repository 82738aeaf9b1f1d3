/*
 * Part of the host stand-in: the data model of a form, one data object of the form's model type.
 * A field key is looked up on the object, then in its entries; with a row index, an entry's own
 * field of that key (its id, say) comes first. A changed value is handed to the
 * view's listener (propertyChanged), except between beginInit and endInit.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A reference value given as anything but a DynamicObject is loaded by its key, and a
 * non-BigDecimal decimal is rebuilt from its string form. Old and new values are compared by
 * primary key, so reloading the same record reports no change. dataChanged is set even between
 * beginInit and endInit. A row of -1 on an entry field means row 0. A key on neither the object
 * nor an entry throws IllegalArgumentException. getDataEntity(includeEntry) ignores its flag.
 */
public class DataModel extends AbstractFormDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private BiConsumer<DynamicProperty, ChangeData> changeListener;
    private boolean dataChanged;
    private int initDepth;

    public DataModel(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public void setChangeListener(BiConsumer<DynamicProperty, ChangeData> changeListener) {
        this.changeListener = changeListener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void createNewData() {
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The field of the key, on the object or in an entry, or null. */
    @Override
    public DynamicProperty getProperty(String key) {
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && property.getItemType().getProperty(key) != null) {
                return property.getItemType().getProperty(key);
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry that holds the field, or null when the field is on the object itself. */
    private DynamicProperty entryOf(String key, boolean rowGiven) {
        if (!rowGiven && type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property.isEntry() && property.getItemType().getProperty(key) != null) {
                return property;
            }
        }
        if (type.getProperty(key) != null) {
            return null;
        }
        throw new IllegalArgumentException("No field " + key + " in " + type.getName());
    }

    private DynamicObject target(String key, int row) {
        DynamicProperty entry = entryOf(key, row >= 0);
        return entry == null ? dataEntity : dataEntity.getDynamicObjectCollection(entry.getName()).get(Math.max(row, 0));
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        DynamicProperty property = target.getDataEntityType().getProperty(key);
        if (property.isRef() && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, property.getRefEntity());
        } else if ("decimal".equals(property.getType()) && value != null && !(value instanceof BigDecimal)) {
            value = new BigDecimal(value.toString());
        } else if ("text".equals(property.getType()) && value instanceof CharSequence) {
            value = value.toString();
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        if (Objects.equals(pk(oldValue), pk(target.get(key)))) {
            return;
        }
        dataChanged = true;
        if (initDepth == 0 && changeListener != null) {
            changeListener.accept(property, new ChangeData(Math.max(row, 0), target, oldValue, target.get(key)));
        }
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }
}
