/*
 * The job keys of a remote user: the key its positions are listed under, the property of a
 * position report, and an entry of the ignored user properties.
 */
package kd.bos.org.yunzhijia.model;

public enum UserJobPropertyEnum {
    MAIN_JOB("main_job"), PART_JOB("part_job");

    private final String key;

    UserJobPropertyEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
