/*
 * Builds the labels of org tree nodes.
 */
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

public class OrgTreeBuilder {

    /** Marks a node's text with the state in the label data: disabled (enable false) or frozen. */
    public static void updateNodeLabel(TreeNode treeNode, Map<String, Object> labelData, Object option) {
        if (Boolean.FALSE.equals(labelData.get("enable"))) {
            treeNode.setText(treeNode.getText() + ResManager.getKDString("OrgTreeBuilder_0", "bos-org-formplugin"));
        } else if (Boolean.TRUE.equals(labelData.get("structure.isfreeze"))) {
            treeNode.setText(treeNode.getText() + ResManager.getKDString("OrgTreeBuilder_1", "bos-org-formplugin"));
        }
    }
}
