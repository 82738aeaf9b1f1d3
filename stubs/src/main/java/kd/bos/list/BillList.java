/*
 * Stand-in for the host platform's bill list control: the rows the user selected.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
