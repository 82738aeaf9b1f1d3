/*
 * Stand-in for the remote directory's configuration: enabled or not, the sync mode, and whether
 * sort numbers go to the directory.
 */
package kd.bos.yzj.model;

public class YzjConfig {
    private boolean enable;
    private int syncMode;
    private boolean syncOrgSortNumberToYzj;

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
