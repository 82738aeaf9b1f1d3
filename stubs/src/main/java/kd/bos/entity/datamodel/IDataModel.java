/*
 * Stand-in for the host platform's data model of a form (implemented by kd.bos.host.DataModel).
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicProperty getProperty(String key);

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryData(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    void beginInit();

    void endInit();
}
