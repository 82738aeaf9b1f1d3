/*
 * Stand-in for the host platform's org relation metadata: a direct of a relation item.
 */
package kd.bos.entity.property.org;

public class OrgRelationItemDirect {
    private String index;
    private String display;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }
}
