/*
 * The kinds of organization change records; a reset of the root also names its operation.
 */
package kd.bos.org.utils;

public enum OrgChangeType {
    RESETROOT("resetroot"), BIZFREEZE("bizfreeze"), BIZUNFREEZE("bizunfreeze");

    private final String changeType;

    OrgChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return changeType;
    }
}
