/*
 * Stand-in for the host platform's org relation metadata: a org of a relation item.
 */
package kd.bos.entity.property.org;

public class OrgRelationItemOrg {
    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
