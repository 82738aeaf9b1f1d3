/*
 * One sync report before it is stored: the task, its status (0 pending, 1 done, 3 manual, 4
 * ignored), the data type, the object's name, its remote and local ids, and its entries.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.List;

public class SyncReport {
    private long taskId;
    private int status;
    private String dataType;
    private String syncObject;
    private String yzjDataId;
    private String erpDataId;
    private final List<SyncReportEntry> entryList = new ArrayList<>();

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getSyncObject() {
        return syncObject;
    }

    public void setSyncObject(String syncObject) {
        this.syncObject = syncObject;
    }

    public String getYzjDataId() {
        return yzjDataId;
    }

    public void setYzjDataId(String yzjDataId) {
        this.yzjDataId = yzjDataId;
    }

    public String getErpDataId() {
        return erpDataId;
    }

    public void setErpDataId(String erpDataId) {
        this.erpDataId = erpDataId;
    }

    public List<SyncReportEntry> getEntryList() {
        return entryList;
    }
}
