/*
 * Stand-in for the host platform's tree list view: the tree beside the list.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();

    void refreshTreeView();
}
