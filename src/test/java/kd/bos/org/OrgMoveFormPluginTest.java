/*
 * Saves an org type with two view schemas, opens the bos_org_move form through Host and checks the
 * schema tree the form builds: a single opened root with id 0, its child views in a fixed order
 * with the root as their parent, and the focus on the first child. Host.start runs before each
 * test.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.Host;

class OrgMoveFormPluginTest {

    @BeforeEach
    void start() {
        Host.start();
    }

    @Test
    void schemaTreeShowsOpenedRootWithEnabledViewsDefaultFirst() {
        DynamicObject type = OrgTestData.orgType("90", "fis90", true, true, "1", true);
        // View 05 is enabled but not default, and view 06 is disabled but default. Only 05 appears
        // among the children, so a disabled view is left out even when it is marked default.
        DynamicObject extra = OrgTestData.view("05", type, true, false);
        OrgTestData.view("06", type, false, true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_move");

        FormView view = Host.open(parameter);

        TreeView tree = view.getControl(OrgMoveFormPlugin.AP_SCHEMA_TREE);
        assertEquals(1, tree.getNodes().size());
        TreeNode root = tree.getNodes().get(0);
        assertEquals("0", root.getId());
        assertTrue(root.getIsOpened());
        List<String> children = root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
        // The expected order puts views 1, 15 and 17 first, with focus on 1, and the new view last
        // under its primary key.
        assertEquals(List.of("1", "15", "17", String.valueOf(extra.getPkValue())), children);
        assertTrue(root.getChildren().stream().allMatch(node -> "0".equals(node.getParentid())));
        assertEquals("1", tree.getFocusNode().getId());
    }
}
