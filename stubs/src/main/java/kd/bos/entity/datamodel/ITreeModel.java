/*
 * Stand-in for the host platform's tree model of a tree list: its root and the clicked node.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** The node with its children loaded anew by the tree list's plugins. */
    TreeNode refreshNode(String nodeId);
}
