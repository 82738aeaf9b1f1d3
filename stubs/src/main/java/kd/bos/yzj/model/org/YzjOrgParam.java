/*
 * Stand-in for the remote directory's department request: what to change, and the answer the
 * directory writes back (success, message, remote id, department path).
 */
package kd.bos.yzj.model.org;

public class YzjOrgParam {
    private Long id;
    private String yzjOrgId;
    private String fullname;
    private String department;
    private String name;
    private String sortCode;
    private String moveToYzjOrgId;
    private boolean success;
    private String msg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public String getMoveToYzjOrgId() {
        return moveToYzjOrgId;
    }

    public void setMoveToYzjOrgId(String moveToYzjOrgId) {
        this.moveToYzjOrgId = moveToYzjOrgId;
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
