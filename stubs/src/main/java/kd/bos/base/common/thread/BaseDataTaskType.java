/*
 * Stand-in for the host platform's kinds of base-data background task.
 */
package kd.bos.base.common.thread;

public enum BaseDataTaskType {
    ORG_CONFIG, ORG_CHANGE_RECORD, ORG_YZJ_SYNC_TASK_LIST
}
