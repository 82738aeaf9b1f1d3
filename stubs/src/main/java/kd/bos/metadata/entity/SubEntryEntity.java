/*
 * Stand-in for the host platform's metadata of an entity part (SubEntryEntity).
 */
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntityItem<Object> {
    public SubEntryEntity(String id, String key, String parentId) {
        super(id, key, parentId);
    }
}
