/*
 * Stand-in for the host platform's form data model base: adds entry rows in batches.
 */
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row per row of the setter, with its values. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        for (Object[] row : values.getRows()) {
            int index = createNewEntryRow(entryKey);
            for (int i = 0; i < values.getFields().length; i++) {
                setValue(values.getFields()[i], row[i], index);
            }
        }
    }
}
