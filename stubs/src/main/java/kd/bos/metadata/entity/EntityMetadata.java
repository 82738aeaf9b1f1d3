/*
 * Stand-in for the host platform's runtime entity metadata: its items.
 */
package kd.bos.metadata.entity;

import java.util.List;

public class EntityMetadata {
    private final List<EntityItem<?>> items;

    public EntityMetadata(List<EntityItem<?>> items) {
        this.items = items;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /**
     * Linear search by full id; an unknown id gives null.
     */
    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
