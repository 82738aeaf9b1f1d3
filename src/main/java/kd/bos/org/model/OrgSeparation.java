/*
 * The separators of organization long numbers and full names.
 */
package kd.bos.org.model;

/**
 * Holds the two separators, fixed at construction, that join organization long numbers and full
 * names; getters hand them out unchanged.
 */
public class OrgSeparation {
    private final String longNumberSep;
    private final String fullNameSep;

    public OrgSeparation(String longNumberSep, String fullNameSep) {
        this.longNumberSep = longNumberSep;
        this.fullNameSep = fullNameSep;
    }

    public String getLongNumberSep() {
        return longNumberSep;
    }

    public String getFullNameSep() {
        return fullNameSep;
    }
}
