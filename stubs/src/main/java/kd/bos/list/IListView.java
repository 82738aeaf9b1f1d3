/*
 * Stand-in for the host platform's list view (implemented by kd.bos.host.ListView).
 */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    void refresh();
}
