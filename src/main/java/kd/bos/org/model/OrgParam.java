/*
 * The parameters of one organization for the organization services and checks.
 */
package kd.bos.org.model;

public class OrgParam {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
