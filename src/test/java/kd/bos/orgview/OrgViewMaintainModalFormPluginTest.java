/*
 * Tests the org view maintenance forms that copy orgs from a left tree into a right tree. The
 * setup saves A in views 1 and 15 and its child G in view 1 only, and open passes
 * sourceTreeViewRange as a custom parameter. The first test places G into view 15 under A; the
 * second opens the corporation form on a range holding only the root.
 */
package kd.bos.orgview;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormView;
import kd.bos.host.Host;

class OrgViewMaintainModalFormPluginTest {

    private DynamicObject a;
    private DynamicObject adminOnly;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a).isSuccess());
        adminOnly = newOrg("G", (Long) a.getPkValue(), 1L);
        assertTrue(save(adminOnly).isSuccess());
    }

    private static FormView open(String formId, Object range) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // range is null in the org unit test and a list of org ids in the corporation test.
        parameter.setCustomParam("sourceTreeViewRange", range);
        return Host.open(parameter);
    }

    @Test
    void anAdminOrgIsPutIntoTheOrgUnitView() {
        FormView view = open("bos_org_viewschema_ou", null);
        TreeView left = view.getControl("lefttree");
        TreeView right = view.getControl("righttree");
        // The left tree is rooted at the root org and contains G, which the right tree does not
        // yet have.
        assertEquals(String.valueOf(ROOT_ORG_ID), left.getNodes().get(0).getId());
        assertNull(right.getNodes().get(0).getTreeNode(String.valueOf(adminOnly.getPkValue())));

        // Focusing G on the left and A on the right before btnadd places G under A in the right
        // view; the return data is read after close.
        left.focusNode(left.getNodes().get(0).getTreeNode(String.valueOf(adminOnly.getPkValue())));
        right.focusNode(right.getNodes().get(0).getTreeNode(String.valueOf(a.getPkValue())));
        view.click("btnadd");
        view.close();

        // G's new view 15 row extends A's path: ROOT!A!G.
        assertEquals("ROOT!A!G", row(adminOnly.getPkValue(), 15L).getString("longnumber"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) view.getReturnData()).get("ischanged"));
    }

    @Test
    void theCorporationFormShowsItsRangeOfViewSeventeenWithTheFirstNodeChosen() {
        // A one-element range gives a left tree with a single top node, the root, focused at once.
        FormView view = open("bos_org_corporationunit", List.of(ROOT_ORG_ID));

        TreeView left = view.getControl("lefttree");
        assertEquals(String.valueOf(ROOT_ORG_ID), left.getFocusNode().getId());
        assertEquals(1, left.getNodes().size());
        // btnadd with nothing focused in the right tree ends in the OrgViewMainTainFormPlugin_0
        // notification.
        view.click("btnadd");
        assertEquals(List.of("OrgViewMainTainFormPlugin_0"), view.getNotifications());
    }
}
