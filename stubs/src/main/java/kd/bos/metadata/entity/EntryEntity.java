/*
 * Stand-in for the host platform's metadata of an entity part (EntryEntity).
 */
package kd.bos.metadata.entity;

public class EntryEntity extends EntityItem<Object> {
    public EntryEntity(String id, String key, String parentId) {
        super(id, key, parentId);
    }
}
