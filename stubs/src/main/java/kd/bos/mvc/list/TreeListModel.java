/*
 * Stand-in for the host platform's tree list model.
 */
package kd.bos.mvc.list;

import java.util.function.Consumer;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;
    private boolean gobackToRoot = true;
    private final Consumer<String> refresher;

    /** The refresher loads a node's children through the view. */
    public TreeListModel(Consumer<String> refresher) {
        this.refresher = refresher;
    }

    @Override
    public TreeNode refreshNode(String nodeId) {
        refresher.accept(nodeId);
        return root == null ? null : root.getTreeNode(nodeId);
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public boolean isGobackToRoot() {
        return gobackToRoot;
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }
}
