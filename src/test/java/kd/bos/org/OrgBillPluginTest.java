/*
 * Tests the org bill bos_org in a started host, with org A saved under the root before each test.
 * open passes the pk (null for a new org) and the parent custom param, which the form takes as the
 * new org's parent. The tests cover a new org saved and returned as a tree node, closing after a
 * refused save or with no change, a preset business property, the pattern confirmation, and the
 * pattern picker filters of the galaxy edition.
 */
package kd.bos.org;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class OrgBillPluginTest {

    private DynamicObject a;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a).isSuccess());
    }


    /**
     * A null pk opens an empty new org; parent may be null for a stored org, whose own parent is
     * then shown.
     */
    private static FormView open(Object pk, Object parent) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_org");
        parameter.setPkId(pk);
        parameter.setCustomParam("parent", parent);
        return Host.open(parameter);
    }

    @Test
    void newOrgIsEditedSavedAndHandedBackAsATreeNode() {
        FormView view = open(null, a.getPkValue());
        assertEquals(a.getPkValue(), ((DynamicObject) view.getModel().getValue("parent")).getPkValue());
        // Single-org mode locks every business property of a non-root org.
        assertFalse(view.getEnable("fisadministrative"));
        // Filling the parent from the custom param does not count as a user change.
        assertFalse(view.getModel().getDataChanged());

        ListShowParameter parentPicker = view.openF7("parent").getFormShowParameter();
        // The parent picker is told the view schema by its number, "15", and that the user is an
        // org base admin.
        assertEquals("15", parentPicker.getCustomParam("orgViewSchemeNumber"));
        assertEquals(Boolean.TRUE, parentPicker.getCustomParam("isOrgBaseAdmin"));

        view.getModel().setValue("number", "N");
        view.getModel().setValue("name", "new org");
        // The structure row for view 15 under A is what places the new org in that view; its long
        // number joins the parent's with "!", giving "ROOT!A!N".
        int row = view.getModel().createNewEntryRow("structure");
        view.getModel().setValue("view", 15L, row);
        view.getModel().setValue("viewparent", a.getPkValue(), row);
        view.itemClick("tbmain", "bar_save");
        view.close();

        Object id = view.getModel().getDataEntity().getPkValue();
        assertEquals("ROOT!A!N", OrgTestData.row(id, 15L).getString("longnumber"));
        // After a save, closing returns a map whose "TreeNode" entry describes the new org for the
        // caller's tree.
        TreeNode node = (TreeNode) ((Map<?, ?>) view.getReturnData()).get("TreeNode");
        assertEquals(String.valueOf(id), node.getId());
        assertEquals(String.valueOf(a.getPkValue()), node.getParentid());
        // The node text is the number and the name separated by a space.
        assertEquals("N new org", node.getText());
    }

    @Test
    void closingAfterARefusedSaveOfANewOrgSaysSo() {
        FormView view = open(null, a.getPkValue());
        // No number is set, so the save is refused and closing reports only the tblclose
        // operation.
        view.getModel().setValue("name", "no number");
        view.itemClick("tbmain", "bar_save");

        view.close();

        assertEquals(Map.of("operation", "tblclose"), view.getReturnData());
    }

    @Test
    void storedOrgBindsItsViewParentAndClosingUnchangedSaysSo() {
        FormView view = open(a.getPkValue(), null);
        assertEquals(ROOT_ORG_ID, ((DynamicObject) view.getModel().getValue("parent")).getPkValue());
        // Pattern 4 hides the company tab.
        assertFalse(view.getVisible("tabpageap"));

        view.close();

        assertEquals(Map.of("operation", "tblclose"), view.getReturnData());
    }

    @Test
    void aPresetBusinessPropertyOfAnOrgTypeIsSavedAndShown() {
        // A view of an org type that presets fispresetbiz1; the org saved in that view shows only
        // that flag, set to true.
        DynamicObject view = OrgTestData.view("V1", OrgTestData.orgType("P1", "fispresetbiz1", true, true, "1", true), true, false);
        DynamicObject org = newOrg("PB", ROOT_ORG_ID, 1L);
        org.getDynamicObjectCollection("structure").addNew().set("view", view);
        assertTrue(save(org).isSuccess());

        FormView form = open(org.getPkValue(), null);

        assertTrue(form.getVisible("fispresetbiz1"));
        assertFalse(form.getVisible("fispresetbiz2"));
        assertEquals(Boolean.TRUE, form.getModel().getValue("fispresetbiz1"));
    }

    @Test
    void leavingACompanyPatternAsksAndNoRestoresIt() {
        DynamicObject company = newOrg("C", ROOT_ORG_ID, 1L, 15L);
        company.set("orgpattern", BusinessDataServiceHelper.loadSingle(1L, "bos_org_pattern"));
        assertTrue(save(company).isSuccess());
        FormView view = open(company.getPkValue(), null);

        // Moving from pattern 1 to 4 raises one confirmation; answering No puts pattern 1 back,
        // while answering Yes after the same change keeps 4.
        view.getModel().setValue("orgpattern", 4L);
        assertEquals(1, view.getMessages().size());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("orgpattern")).getPkValue());

        view.getModel().setValue("orgpattern", 4L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(4L, ((DynamicObject) view.getModel().getValue("orgpattern")).getPkValue());
    }

    @Test
    void galaxyEditionLimitsThePatternPicker() {
        OrgUnitServiceHelper.setGalaxyUltimate(true);
        ListShowParameter rootPicker = open(ROOT_ORG_ID, null).openF7("orgpattern").getFormShowParameter();
        // In the galaxy edition the root may pick only patterns 7 and 8, and a child anything but
        // those and patterns of type 1; filters are compared as their text.
        assertEquals("[(id in [7, 8])]", rootPicker.getListFilterParameter().getQFilters().toString());

        ListShowParameter childPicker = open(a.getPkValue(), null).openF7("orgpattern").getFormShowParameter();
        assertEquals("[(id not in [7, 8] and (patterntype != 1))]", childPicker.getListFilterParameter().getQFilters().toString());
    }
}
