/*
 * One position of a remote user: the remote department, the local backup org it maps to, the job
 * title, and whether the user heads the department and whether the job is part-time.
 */
package kd.bos.org.yunzhijia.model;

public class UserDeptPos {
    private final String yzjOrgId;
    private final String jobTitle;
    private final boolean inCharge;
    private final boolean partJob;
    private Long erpOrgId;

    public UserDeptPos(String yzjOrgId, String jobTitle, boolean inCharge, boolean partJob) {
        this.yzjOrgId = yzjOrgId;
        this.jobTitle = jobTitle;
        this.inCharge = inCharge;
        this.partJob = partJob;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public Long getErpOrgId() {
        return erpOrgId;
    }

    public void setErpOrgId(Long erpOrgId) {
        this.erpOrgId = erpOrgId;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public boolean isInCharge() {
        return inCharge;
    }

    public boolean isPartJob() {
        return partJob;
    }
}
