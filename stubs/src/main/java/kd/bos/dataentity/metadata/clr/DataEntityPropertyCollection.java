/*
 * Stand-in for the host platform's property list of an entity type, also looked up by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityPropertyCollection extends ArrayList<DynamicProperty> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<DynamicProperty> properties) {
        super(properties);
    }

    public DynamicProperty get(String name) {
        for (DynamicProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
