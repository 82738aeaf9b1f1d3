/*
 * The parameters of one organization for the organization services and checks, and the service's
 * answer (success and message) for it.
 */
package kd.bos.org.model;

import java.util.TreeMap;

public class OrgParam {
    private long id;
    private long customOrgId;
    private String yzjOrgId;
    private String number;
    private String name;
    private String duty;
    private Long orgPatternId;
    private Long parentId;
    private boolean yzjSync;
    private TreeMap<String, OrgDutyView> multiViewMap;
    private boolean success;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** The id a new organization is to get. */
    public long getCustomOrgId() {
        return customOrgId;
    }

    public void setCustomOrgId(long customOrgId) {
        this.customOrgId = customOrgId;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The number of the view type the parent and view properties are for ("01", the admin view). */
    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public Long getOrgPatternId() {
        return orgPatternId;
    }

    public void setOrgPatternId(Long orgPatternId) {
        this.orgPatternId = orgPatternId;
    }

    /** The parent in the duty's view; -1 keeps the current one. */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** Whether the change comes from the remote directory (and is not to be sent back to it). */
    public boolean isYzjSync() {
        return yzjSync;
    }

    public void setYzjSync(boolean yzjSync) {
        this.yzjSync = yzjSync;
    }

    public TreeMap<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    public void setMultiViewMap(TreeMap<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }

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
}
