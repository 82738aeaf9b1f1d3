/*
 * Stand-in for the host platform's event in which a plugin may supply a new form's data object.
 */
package kd.bos.form.events;

public class BizDataEventArgs {
    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
