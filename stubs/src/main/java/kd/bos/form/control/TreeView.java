/*
 * Stand-in for the host platform's tree: the nodes added to the client, the focused node (its
 * state), the tree listeners, and the clicks and child queries it hands to its view.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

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
    private BiConsumer<String, String> clickHandler;
    private BiConsumer<String, String> queryHandler;

    /** The client state of the tree: its focused node. */
    public class TreeState {
        public String getFocusNodeId() {
            return focusNode == null ? null : focusNode.getId();
        }

        public Map<String, Object> getFocusNode() {
            if (focusNode == null) {
                return null;
            }
            Map<String, Object> node = new HashMap<>();
            node.put("id", focusNode.getId());
            node.put("parentid", focusNode.getParentid() == null ? "" : focusNode.getParentid());
            node.put("text", focusNode.getText());
            node.put("isParent", focusNode.getChildren() != null);
            return node;
        }
    }

    /** The view's handling of a click on a node and of a query for its children. */
    public void setHandlers(BiConsumer<String, String> clickHandler, BiConsumer<String, String> queryHandler) {
        this.clickHandler = clickHandler;
        this.queryHandler = queryHandler;
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        this.nodes.addAll(nodes);
    }

    public void updateNode(TreeNode node) {
        // the client shows the node object itself
    }

    public void updateNodes(List<TreeNode> nodes) {
        // the client shows the node objects themselves
    }

    public void deleteNode(String nodeId) {
        nodes.removeIf(node -> node.getId().equals(nodeId));
        for (TreeNode node : nodes) {
            node.deleteChildNode(nodeId);
        }
        if (focusNode != null && nodeId.equals(focusNode.getId())) {
            focusNode = null;
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    /** Opens a shown node (its children come through the view's query). */
    public void expand(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                found.setIsOpened(true);
            }
        }
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    /** A click on a node, by the user or by a plugin. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (clickHandler != null) {
            clickHandler.accept(parentId, nodeId);
        }
    }

    /** A query for a node's children, answered by the view. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        if (queryHandler != null) {
            queryHandler.accept(parentId, nodeId);
        }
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
