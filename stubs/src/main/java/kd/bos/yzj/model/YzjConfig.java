/*
 * Stand-in for the remote directory's configuration: enabled or not, the sync mode (1, no sync from
 * this side, until set), whether sort numbers go to the directory, and the settings of a sync task
 * from it (all settable).
 */
package kd.bos.yzj.model;

import java.util.ArrayList;
import java.util.List;

public class YzjConfig implements Cloneable {
    private boolean enable;
    private int syncMode = 1;
    private boolean syncOrgSortNumberToYzj;
    private boolean success = true;
    private String msg;
    private boolean autoSync;
    private int startModel;
    private String tenantId;
    private String eid;
    private String keyStr;
    private String url;
    private boolean autoClearSyncTask;
    private int keepSyncTaskCount;
    private int orgDisableLimit;
    private int userDisableLimit;
    private boolean syncOrgSortNumberFromYzj;
    private boolean yzjDifferentRootOrgName;
    private List<String> orgIgnoreOperations = new ArrayList<>();
    private List<String> userIgnoreOperations = new ArrayList<>();
    private List<String> userIgnoreProperties = new ArrayList<>();
    private boolean disableuser;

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

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public int getStartModel() {
        return startModel;
    }

    public void setStartModel(int startModel) {
        this.startModel = startModel;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyStr() {
        return keyStr;
    }

    public void setKeyStr(String keyStr) {
        this.keyStr = keyStr;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAutoClearSyncTask() {
        return autoClearSyncTask;
    }

    public void setAutoClearSyncTask(boolean autoClearSyncTask) {
        this.autoClearSyncTask = autoClearSyncTask;
    }

    public int getKeepSyncTaskCount() {
        return keepSyncTaskCount;
    }

    public void setKeepSyncTaskCount(int keepSyncTaskCount) {
        this.keepSyncTaskCount = keepSyncTaskCount;
    }

    public int getOrgDisableLimit() {
        return orgDisableLimit;
    }

    public void setOrgDisableLimit(int orgDisableLimit) {
        this.orgDisableLimit = orgDisableLimit;
    }

    public int getUserDisableLimit() {
        return userDisableLimit;
    }

    public void setUserDisableLimit(int userDisableLimit) {
        this.userDisableLimit = userDisableLimit;
    }

    public boolean isSyncOrgSortNumberFromYzj() {
        return syncOrgSortNumberFromYzj;
    }

    public void setSyncOrgSortNumberFromYzj(boolean syncOrgSortNumberFromYzj) {
        this.syncOrgSortNumberFromYzj = syncOrgSortNumberFromYzj;
    }

    public boolean isYzjDifferentRootOrgName() {
        return yzjDifferentRootOrgName;
    }

    public void setYzjDifferentRootOrgName(boolean yzjDifferentRootOrgName) {
        this.yzjDifferentRootOrgName = yzjDifferentRootOrgName;
    }

    /** The org operations (add, unfreeze, freeze, move, edit) a sync leaves out. */
    public List<String> getOrgIgnoreOperations() {
        return orgIgnoreOperations;
    }

    /** The user operations (add, disable, enable, edit) a sync leaves out. */
    public List<String> getUserIgnoreOperations() {
        return userIgnoreOperations;
    }

    /** The user fields and job keys a sync leaves out. */
    public List<String> getUserIgnoreProperties() {
        return userIgnoreProperties;
    }

    /** Whether users are disabled and enabled (else their subscription is). */
    public boolean isDisableuser() {
        return disableuser;
    }

    public void setDisableuser(boolean disableuser) {
        this.disableuser = disableuser;
    }

    /** A copy that a caller may change without changing the stored configuration. */
    public YzjConfig copy() {
        try {
            YzjConfig copy = (YzjConfig) clone();
            copy.orgIgnoreOperations = new ArrayList<>(orgIgnoreOperations);
            copy.userIgnoreOperations = new ArrayList<>(userIgnoreOperations);
            copy.userIgnoreProperties = new ArrayList<>(userIgnoreProperties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
