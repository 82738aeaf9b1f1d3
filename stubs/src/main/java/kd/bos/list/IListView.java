/*
 * Stand-in for the host platform's list view (implemented by kd.bos.mvc.list.ListView).
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    void refresh();

    IListModel getListModel();

    ListSelectedRowCollection getSelectedRows();
}
