/*
 * Copies data objects between entities that share field names, such as an org and its history.
 */
package kd.bos.org.utils;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptyMap());
    }

    /**
     * Copies the source's values into the target's fields of the same name, or of the name the
     * renames give; entry rows are copied as new rows. Ids are not copied unless renamed, so the
     * target keeps its own.
     */
    public static void copy(DynamicObject source, DynamicObject target, Map<String, String> renames) {
        for (DynamicProperty property : source.getDataEntityType().getProperties()) {
            String targetName = renames.getOrDefault(property.getName(), property.getName());
            if ("id".equals(targetName) || !target.containsProperty(targetName)) {
                continue;
            }
            Object value = source.get(property);
            if (property.isEntry()) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetName);
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    copy(sourceRow, targetRows.addNew(), renames);
                }
            } else if (value instanceof ILocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((ILocaleString) value);
                target.set(targetName, text);
            } else {
                target.set(targetName, value);
            }
        }
    }
}
