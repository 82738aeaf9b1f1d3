/*
 * Execution states of an organization change record.
 */
package kd.bos.org.utils;

public final class TaskStatus {
    /** Waiting to be carried out. */
    public static final String A = "A";
    /** Carried out. */
    public static final String C = "C";
    /** Failed. */
    public static final String D = "D";

    private TaskStatus() {
    }
}
