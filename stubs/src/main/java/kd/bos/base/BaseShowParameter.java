/*
 * Stand-in for the host platform's show parameter of a base-data form.
 */
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
    private BillOperationStatus billStatus;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
