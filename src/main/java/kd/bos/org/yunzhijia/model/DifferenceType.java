/*
 * The kind of data a sync report is about: its key is the report's datatype.
 */
package kd.bos.org.yunzhijia.model;

public enum DifferenceType {
    ORG("org"), USER("user");

    private final String key;

    DifferenceType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
