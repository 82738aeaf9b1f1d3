/*
 * One difference of a sync report: the operation, the property, the remote and local values, and
 * a note for the user.
 */
package kd.bos.org.yunzhijia.model;

public class SyncReportEntry {
    private String operation;
    private String property;
    private String yzjValue;
    private String erpValue;
    private String note;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getYzjValue() {
        return yzjValue;
    }

    public void setYzjValue(String yzjValue) {
        this.yzjValue = yzjValue;
    }

    public String getErpValue() {
        return erpValue;
    }

    public void setErpValue(String erpValue) {
        this.erpValue = erpValue;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
