/*
 * Stand-in for the host platform's Donothing form operation.
 */
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class Donothing extends FormOperate {
    private ListSelectedRowCollection listSelectedData;

    public Donothing(String operateKey) {
        super(operateKey);
    }

    /** The list rows the operation runs on, when a list runs it; plugins may change them. */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
