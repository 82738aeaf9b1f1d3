/*
 * Stand-in for the host platform's organization field metadata: a reference to bos_org in an org
 * view.
 */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.org.OrgRelationItem;

public class OrgProp extends BasedataProp {
    private String orgFunc;
    private List<OrgRelationItem> orgRelation;

    public List<OrgRelationItem> getOrgRelation() {
        return orgRelation;
    }

    public void setOrgRelation(List<OrgRelationItem> orgRelation) {
        this.orgRelation = orgRelation;
    }

    public OrgProp(String name, String alias, String refEntity) {
        super(name, alias, "org", refEntity);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
