/*
 * One changed value of an organization: the stored value and the value being saved.
 */
package kd.bos.org.opplugin.model;

public class OrgChangeData {
    private final Object oldValue;
    private final Object newValue;

    public OrgChangeData(Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return oldValue + " -> " + newValue;
    }
}
