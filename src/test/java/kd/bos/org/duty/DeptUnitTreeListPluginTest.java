/*
 * Tests the tree list of unit-to-department relations, with U related to department A and to B
 * beneath A. A tree node click sets the org whose relations the list shows, and toolbar buttons
 * act on that focused org or on the selected rows. The static relation helper is shared with the
 * settings form test. It stores relations directly through SaveServiceHelper, so no save operation
 * checks run on them.
 */
package kd.bos.org.duty;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DeptUnitTreeListPluginTest {
    private DynamicObject unit;
    private DynamicObject a;
    private DynamicObject b;
    private ListView view;

    /** A relation of the unit to department A and to B under A, opened on the unit/department list. */
    @BeforeEach
    void open() {
        Host.start();
        unit = newOrg("U", ROOT_ORG_ID, 1L, 15L);
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(unit, a).isSuccess());
        b = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        assertTrue(save(b).isSuccess());
        relation(unit, a, false);
        relation(unit, b, false);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_orgrelation_dept");
        view = (ListView) Host.open(parameter);
    }

    static DynamicObject relation(DynamicObject from, DynamicObject to, boolean isDefault) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_orgrelation_dept");
        // The type relation is loaded by a fixed id and set on every relation made here.
        relation.set("typerelation", BusinessDataServiceHelper.loadSingle(585511977942548480L, "bos_org_typerelation"));
        relation.set("fromorg", from);
        relation.set("toorg", to);
        relation.set("isdefaultfromorg", isDefault);
        SaveServiceHelper.save(new DynamicObject[] {relation});
        return relation;
    }

    private List<String> rows() {
        return view.getListRows().stream().map(row -> row.getString("toorg.number")).collect(Collectors.toList());
    }

    private void click(DynamicObject org) {
        view.getTreeView().treeNodeClick(String.valueOf(ROOT_ORG_ID), String.valueOf(org.getPkValue()));
    }

    @Test
    void aNodeListsItsRelationsAndIncludeChildrenAddsThoseBelowIt() {
        // The tree is rooted at the root org, whose node id is its id as a string.
        assertEquals(String.valueOf(ROOT_ORG_ID), view.getTreeModel().getRoot().getId());
        click(a);
        assertEquals(List.of("A"), rows());
        // Including children widens A's node to its subtree, which adds B's relation; sorting
        // removes dependence on row order.
        view.getModel().setValue("chkincludechild", true);
        assertEquals(List.of("A", "B"), rows().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void newBatchOpensTheSettingsForTheFocusedOrgAndJumpOpensTheOtherList() {
        click(a);
        view.itemClick("toolbarap", "tblnewbatch");
        FormView settings = view.getShownForms().get(0);
        assertEquals("bos_org_deptunittscopeset", settings.getFormShowParameter().getFormId());
        // The settings form receives the focused node's id as a string.
        assertEquals(String.valueOf(a.getPkValue()), settings.getFormShowParameter().getCustomParam("orgNodeId"));
        view.itemClick("toolbarap", "tbljumptopage");
        // The jump opens a second form, so it is read at index 1.
        assertEquals("bos_org_detp_treelist", view.getShownForms().get(1).getFormShowParameter().getFormId());
    }

    @Test
    void settingADefaultAsksBeforeReplacingAnotherAndCancelClearsIt() {
        // B is stored as A's default unit first, so making U the default has to replace it.
        DynamicObject other = relation(b, a, true);
        DynamicObject mine = BusinessDataServiceHelper.loadSingle("bos_org_orgrelation_dept", "id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("toorg", "=", a.getPkValue()),
                    new kd.bos.orm.query.QFilter("fromorg", "=", unit.getPkValue())});
        click(a);
        view.selectRows(mine.getPkValue());
        view.itemClick("toolbarap", "tblsetdefaulttoorg");
        // The button only asks, and nothing is saved until the answer.
        assertFalse(isDefault(mine));
        view.answerConfirm(MessageBoxResult.Yes);
        // Yes makes U's relation the default and clears B's, leaving one default for A.
        assertTrue(isDefault(mine));
        assertFalse(isDefault(other));
        view.selectRows(mine.getPkValue(), other.getPkValue());
        // Cancelling over both selected rows clears each flag, including the one already off.
        view.itemClick("toolbarap", "tblcanceldefaulttoorg");
        assertFalse(isDefault(mine));
        assertFalse(isDefault(other));
    }

    /**
     * Reloads from storage so the flag shows what the buttons saved rather than the in-memory
     * object.
     */
    private static boolean isDefault(DynamicObject relation) {
        return BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "bos_org_orgrelation_dept").getBoolean("isdefaultfromorg");
    }
}
