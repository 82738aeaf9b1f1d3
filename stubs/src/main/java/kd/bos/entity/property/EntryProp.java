/*
 * Stand-in for the host platform's entry (child table) field metadata.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name, EntryType itemType) {
        super(name, null, "entry", 0, null);
        setItemType(itemType);
    }
}
