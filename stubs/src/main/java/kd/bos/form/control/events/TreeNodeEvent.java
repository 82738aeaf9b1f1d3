/*
 * Stand-in for the host platform's tree node event.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object parentNodeId;
    private final Object nodeId;
    private TreeNode expandedNode;

    public TreeNodeEvent(Object source, Object nodeId) {
        this(source, null, nodeId);
    }

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public TreeNode getExpandedNode() {
        return expandedNode;
    }

    public void setExpandedNode(TreeNode expandedNode) {
        this.expandedNode = expandedNode;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
