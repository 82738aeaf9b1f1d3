/*
 * Stand-in for the host platform's metadata of an entity part (BillEntity).
 */
package kd.bos.metadata.entity;

public class BillEntity extends EntityItem<Object> {
    public BillEntity(String id, String key, String parentId) {
        super(id, key, parentId);
    }
}
