/*
 * Stand-in for the host platform's organization configuration (the bos_org_config row).
 */
package kd.bos.servicehelper.org;

public class OrgConfig {
    private final boolean multiRoot;
    private final String fullNameSep;

    public OrgConfig(boolean multiRoot, String fullNameSep) {
        this.multiRoot = multiRoot;
        this.fullNameSep = fullNameSep;
    }

    public boolean isMultiRoot() {
        return multiRoot;
    }

    public String getFullNameSep() {
        return fullNameSep;
    }
}
