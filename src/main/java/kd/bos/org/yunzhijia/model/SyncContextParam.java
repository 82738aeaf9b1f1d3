/*
 * What a sync step needs of its task: the task id and the directory configuration.
 */
package kd.bos.org.yunzhijia.model;

import kd.bos.yzj.model.YzjConfig;

public class SyncContextParam {
    private final long taskId;
    private final YzjConfig yzjConfig;

    public SyncContextParam(long taskId, YzjConfig yzjConfig) {
        this.taskId = taskId;
        this.yzjConfig = yzjConfig;
    }

    public long getTaskId() {
        return taskId;
    }

    public YzjConfig getYzjConfig() {
        return yzjConfig;
    }
}
