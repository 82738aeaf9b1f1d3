/*
 * Stand-in for the host platform's org relation metadata: a type of a relation item.
 */
package kd.bos.entity.property.org;

public class OrgRelationItemType {
    private String number;
    private String fromtype;
    private String totype;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getFromtype() {
        return fromtype;
    }

    public void setFromtype(String fromtype) {
        this.fromtype = fromtype;
    }

    public String getTotype() {
        return totype;
    }

    public void setTotype(String totype) {
        this.totype = totype;
    }
}
