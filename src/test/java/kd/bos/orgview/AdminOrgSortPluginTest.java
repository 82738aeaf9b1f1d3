/*
 * Tests the admin org sort form: a parent A with children B, C and D is saved in view 1 and the
 * form is opened on A. Toolbar buttons move the selected grid row, and btnsave writes the sort
 * codes. numbers reads the grid order through the org number of each row.
 */
package kd.bos.orgview;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;

class AdminOrgSortPluginTest {

    private DynamicObject a;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L);
        assertTrue(save(a).isSuccess());
        // The three children of A are saved in one call, and the form first lists them in this
        // order.
        assertTrue(save(newOrg("B", (Long) a.getPkValue(), 1L), newOrg("C", (Long) a.getPkValue(), 1L), newOrg("D", (Long) a.getPkValue(), 1L)).isSuccess());
    }

    private static List<String> numbers(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getDynamicObject("org").getString("number"))
                .collect(Collectors.toList());
    }

    @Test
    void selectedRowsMoveAndSavingWritesTheirCodes() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_adminorg_sort");
        parameter.setCustomParam("parent", a.getPkValue());
        FormView view = Host.open(parameter);
        assertEquals(List.of("B", "C", "D"), numbers(view));
        EntryGrid grid = view.getControl("entryentity");

        // With no row selected, tbl_top only posts one notification.
        view.itemClick("toolbar", "tbl_top");
        assertEquals(1, view.getNotifications().size());

        // Selecting row 0 (B) and pressing tbl_bottom gives C, D, B; tbl_up then lifts B one place
        // to C, B, D, so the selection follows B.
        grid.selectRows(new int[] {0}, 0);
        view.itemClick("toolbar", "tbl_bottom");
        assertEquals(List.of("C", "D", "B"), numbers(view));
        view.itemClick("toolbar", "tbl_up");
        assertEquals(List.of("C", "B", "D"), numbers(view));
        view.click("btnsave");

        // D ends third and gets sort code 300003 in view 1 after the save, and the form returns
        // ischanged true to its caller.
        DynamicObject d = view.getModel().getEntryEntity("entryentity").get(2).getDynamicObject("org");
        assertEquals("300003", row(d.getPkValue(), 1L).getString("sortcode"));
        assertEquals(Map.of("ischanged", Boolean.TRUE), view.getReturnData());
    }
}
