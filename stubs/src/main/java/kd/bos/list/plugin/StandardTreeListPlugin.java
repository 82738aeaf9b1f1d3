/*
 * Stand-in for the host platform's tree list plugin base: the tree events of a tree list
 * (kd.bos.mvc.list.ListView calls them; initializeTree comes before afterCreateNewData), and the
 * hook through which a plugin adds the base-data controllers' filters to the list's rows.
 */
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        this.treeListView = (ITreeListView) view;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void buildBaseDataControllerListFilter(List<QFilter> qFilters) {
    }

    public void initializeTree(EventObject e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }
}
