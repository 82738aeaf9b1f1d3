/*
 * Stand-in for the host platform's tree: the nodes added to the client, the focused node and the
 * tree listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focusNode;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }
}
