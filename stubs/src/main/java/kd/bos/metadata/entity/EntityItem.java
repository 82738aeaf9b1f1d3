/*
 * Stand-in for the host platform's entity metadata item (entity, entry or field).
 */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
    public EntityItem(String id, String key, String parentId) {
        super(id, key, parentId);
    }
}
