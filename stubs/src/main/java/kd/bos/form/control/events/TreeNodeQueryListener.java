/*
 * Stand-in for the host platform's listener for a tree node's lazily loaded children.
 */
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent);
}
