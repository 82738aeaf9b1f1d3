/*
 * Stand-in for the remote directory's configuration: enabled or not, the sync mode (1, no sync from
 * this side, until set), and whether sort numbers go to the directory.
 */
package kd.bos.yzj.model;

public class YzjConfig {
    private boolean enable;
    private int syncMode = 1;
    private boolean syncOrgSortNumberToYzj;
    private boolean success = true;
    private String msg;

    /** Whether the configuration could be read, and why not. */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public boolean isSyncOrgSortNumberToYzj() {
        return syncOrgSortNumberToYzj;
    }

    public void setSyncOrgSortNumberToYzj(boolean syncOrgSortNumberToYzj) {
        this.syncOrgSortNumberToYzj = syncOrgSortNumberToYzj;
    }
}
