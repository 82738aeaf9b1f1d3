/*
 * Checks that saving a new admin org N fills its structure row from the parent. Under A, which
 * lives in view 1, N gets a view 1 row with long number ROOT!A!N and no view 15 row. Under U,
 * which exists only in view 15, the save is refused with a notification naming U and no structure
 * row is kept.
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;

class AdminOrgStructureCreateFormPluginTest {

    private DynamicObject a;
    private DynamicObject unitOnly;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L);
        // U is placed only in view 15, never in view 1.
        unitOnly = newOrg("U", ROOT_ORG_ID, 15L);
        assertTrue(save(a, unitOnly).isSuccess());
    }

    /**
     * Sets number, name and parent on a new bos_adminorg bill and saves it through the bar_save
     * item; the view is returned for the checks.
     */
    private static FormView newAdminOrg(Object parentId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_adminorg");
        FormView view = Host.open(parameter);
        view.getModel().setValue("number", "N");
        view.getModel().setValue("name", "org N");
        view.getModel().setValue("parent", parentId);
        view.itemClick("tbmain", "bar_save");
        return view;
    }

    @Test
    void theParentIsSetOnTheAdminStructureRowBeforeTheSave() {
        FormView view = newAdminOrg(a.getPkValue());

        Object id = view.getModel().getDataEntity().getPkValue();
        // The long number chains the parent's path with the new number: ROOT!A plus N gives
        // ROOT!A!N.
        assertEquals("ROOT!A!N", row(id, 1L).getString("longnumber"));
        assertNull(row(id, 15L));
    }

    @Test
    void aParentOutsideTheAdminViewIsRefused() {
        FormView view = newAdminOrg(unitOnly.getPkValue());

        // The refusal names the parent by its display name, and the structure entry stays empty.
        assertEquals(List.of("M00011[org U]"), view.getNotifications());
        assertTrue(view.getModel().getEntryEntity("structure").isEmpty());
    }
}
