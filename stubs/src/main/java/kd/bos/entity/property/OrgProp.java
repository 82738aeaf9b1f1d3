/*
 * Stand-in for the host platform's organization field metadata: a reference to bos_org in an org
 * view.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {
    private String orgFunc;

    public OrgProp(String name, String alias, String refEntity) {
        super(name, alias, "org", 0, refEntity);
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
