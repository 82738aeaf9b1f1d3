/*
 * Stand-in for the host platform's organization field: a base-data picker scoped to an org view.
 */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
    private String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
