/*
 * Stand-in for the host platform's org field metadata, with its org relations.
 */
package kd.bos.metadata.entity.businessfield;

import java.util.List;

import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.metadata.entity.EntityItem;

public class OrgField extends EntityItem<Object> {
    private final List<OrgRelationItem> orgRelation;

    public OrgField(String id, String key, String parentId, List<OrgRelationItem> orgRelation) {
        super(id, key, parentId);
        this.orgRelation = orgRelation;
    }

    public List<OrgRelationItem> getOrgRelation() {
        return orgRelation;
    }
}
