/*
 * Tests the batch form that links units to a department, opened from the unit/department list with
 * department D focused. Rows go into the entryentity grid through the form model, and units()
 * reads back the stored relations of D, with a trailing star on the default one. The btadd button
 * checks the grid and may ask before replacing the existing default. Only after that does it save,
 * return "success" and close.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DeptUnitSettingFormPluginTest {
    private DynamicObject dept;
    private DynamicObject linked;
    private DynamicObject free;
    private DynamicObject other;
    private ListView list;
    private FormView settings;

    /** Department D already has unit L; the batch form is opened from the list on D. */
    @BeforeEach
    void open() {
        Host.start();
        dept = newOrg("D", ROOT_ORG_ID, 1L, 15L);
        linked = newOrg("L", ROOT_ORG_ID, 1L, 15L);
        free = newOrg("F", ROOT_ORG_ID, 1L, 15L);
        other = newOrg("O", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(dept, linked, free, other).isSuccess());
        // L becomes D's default unit before the form opens, so every case starts from the single
        // stored relation "L*".
        DeptUnitTreeListPluginTest.relation(linked, dept, true);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_orgrelation_dept");
        list = (ListView) Host.open(parameter);
        list.getTreeView().treeNodeClick(String.valueOf(ROOT_ORG_ID), String.valueOf(dept.getPkValue()));
        list.itemClick("toolbarap", "tblnewbatch");
        settings = list.getShownForms().get(0);
    }

    private void addRow(DynamicObject org, boolean isDefault) {
        int row = settings.getModel().createNewEntryRow("entryentity");
        settings.getModel().setValue("org", org, row);
        settings.getModel().setValue("isdefaulttoorg", isDefault, row);
    }

    /**
     * Each stored unit's number gets a star when it is the default, and sorting removes any
     * dependence on query order.
     */
    private List<String> units() {
        return QueryServiceHelper.query("bos_org_orgrelation", "fromorg.number number,isdefaultfromorg",
                new QFilter[] {new QFilter("toorg", "=", dept.getPkValue())}).stream()
                .map(row -> row.getString("number") + (row.getBoolean("isdefaultfromorg") ? "*" : "")).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void thePickerHidesLinkedAndListedOrgsAndAddSavesOneRelationPerRow() {
        addRow(free, true);
        List<String> offered = settings.openF7("org").getListRows().stream().map(row -> row.getString("number"))
                .collect(Collectors.toList());
        // L is already linked to D and F is already in the grid, so of these three only O is
        // offered.
        assertFalse(offered.contains("L"));
        assertFalse(offered.contains("F"));
        assertTrue(offered.contains("O"));
        addRow(other, true);
        // Marking O as default clears the flag on F's row, so the grid keeps one default.
        assertFalse((Boolean) settings.getModel().getValue("isdefaulttoorg", 0));
        settings.itemClick("toolbarap", "btadd");
        // Yes accepts replacing L as default, so F and O are stored with only O starred, and L
        // keeps its relation without the star.
        settings.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("F", "L", "O*"), units());
        assertEquals("success", settings.getReturnData());
        assertTrue(settings.isClosed());
        assertEquals(1, list.getNotifications().size());
    }

    @Test
    void addRefusesAnEmptyGridADefaultRowWithoutOrgAndAnUnconfirmedOverride() {
        // First refusal: the grid has no rows.
        settings.itemClick("toolbarap", "btadd");
        settings.getModel().createNewEntryRow("entryentity");
        settings.getModel().setValue("isdefaulttoorg", true, 0);
        // Second refusal: row 0 is marked default but has no org.
        settings.itemClick("toolbarap", "btadd");
        settings.getModel().setValue("org", free, 0);
        settings.itemClick("toolbarap", "btadd");
        // Once an org is set, only the override question remains, and No stores nothing. The two
        // earlier refusals are therefore the only notifications, and the form stays open.
        settings.answerConfirm(MessageBoxResult.No);
        assertEquals(List.of("L*"), units());
        assertEquals(2, settings.getNotifications().size());
        assertFalse(settings.isClosed());
    }
}
