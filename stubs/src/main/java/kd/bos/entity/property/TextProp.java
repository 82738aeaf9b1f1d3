/*
 * Stand-in for the host platform's text field metadata, with its maximum length.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name, String alias, String type, int length) {
        super(name, alias, type, length, null);
    }

    public int getMaxLenth() {
        return getLength();
    }
}
