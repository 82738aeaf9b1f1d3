/*
 * Stand-in for the host platform's org relation of an org field: the relation type, the direction
 * the field takes in it, and the other org field it relates to.
 */
package kd.bos.entity.property.org;

import java.util.HashMap;
import java.util.Map;

public class OrgRelationItem {
    private OrgRelationItemType type;
    private OrgRelationItemDirect direct;
    private OrgRelationItemOrg org;

    public OrgRelationItemType getType() {
        return type;
    }

    public void setType(OrgRelationItemType type) {
        this.type = type;
    }

    public OrgRelationItemDirect getDirect() {
        return direct;
    }

    public void setDirect(OrgRelationItemDirect direct) {
        this.direct = direct;
    }

    public OrgRelationItemOrg getOrg() {
        return org;
    }

    public void setOrg(OrgRelationItemOrg org) {
        this.org = org;
    }

    /** The relation as a map: type (number), direct (index) and org (the other field's id). */
    public Map<String, Object> toValidMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type.getNumber());
        map.put("direct", direct.getIndex());
        map.put("org", org == null ? null : org.getId());
        return map;
    }
}
