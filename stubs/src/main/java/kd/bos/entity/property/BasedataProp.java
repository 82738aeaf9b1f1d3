/*
 * Stand-in for the host platform's base-data property: a reference to another entity's object.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, String alias, String type, String refEntity) {
        super(name, alias, type, 0, refEntity);
    }

    /** The referenced entity's type. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return Metadata.entity(getRefEntity());
    }

    public DynamicObjectType getComplexType() {
        return getDynamicComplexPropertyType();
    }
}
