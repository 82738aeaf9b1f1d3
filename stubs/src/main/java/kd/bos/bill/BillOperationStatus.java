/*
 * Stand-in for the host platform's bill form status.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
