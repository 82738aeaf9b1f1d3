/*
 * Stand-in for the host platform's event before a list export queries its rows.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String orderBys;

    public BeforeQueryOfExportEvent(Object source) {
        super(source);
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
