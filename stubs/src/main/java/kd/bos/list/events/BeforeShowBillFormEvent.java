/*
 * Stand-in for the host platform's event before a list opens a bill form.
 */
package kd.bos.list.events;

import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent {
    private final FormShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
