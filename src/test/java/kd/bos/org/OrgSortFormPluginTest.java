/*
 * Before each test, org A is saved under the root and B then C under A, all in views 1 and 15. The
 * bos_org_sort form is then opened for A's children in a given view, or in none. Moving the last
 * row to the top and confirming must write sort codes and numbers only where expected. It may also
 * push the weights to the directory service when that sync is configured.
 */
package kd.bos.org;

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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjOrgService;

class OrgSortFormPluginTest {

    /**
     * Rebuilt in start(); b and c are saved after a because their parent is a's primary key.
     */
    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a).isSuccess());
        b = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        c = newOrg("C", (Long) a.getPkValue(), 1L, 15L);
        assertTrue(save(b, c).isSuccess());
    }

    /**
     * Either custom parameter may be null. The second test passes a null view to sort across the
     * business function views.
     */
    private static FormView open(Object view, Object parent) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_sort");
        parameter.setCustomParam("view", view);
        parameter.setCustomParam("parent", parent);
        return Host.open(parameter);
    }

    private static List<String> numbers(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    /** The user selects the last row, moves it to the top, and confirms. */
    private static void moveLastToTopAndConfirm(FormView view) {
        EntryGrid grid = view.getControl("entryentity");
        // Row indexes are zero-based, so the count minus one selects the last row. With B and C
        // listed, that is C.
        grid.selectRows(view.getModel().getEntryRowCount("entryentity") - 1);
        view.itemClick("advcontoolbarap", "btnsettop");
        view.click("btnok");
    }

    @Test
    void movedRowsGetTheirSortCodesInTheView() {
        FormView view = open(15L, a.getPkValue());
        assertEquals(List.of("B", "C"), numbers(view));

        moveLastToTopAndConfirm(view);

        assertEquals(List.of("C", "B"), numbers(view));
        // After the move, C gets code 300001 and B gets 300002 in view 15. View 1's sort number
        // stays 0, so only the chosen view is written.
        assertEquals("300001", row(c.getPkValue(), 15L).getString("sortcode"));
        assertEquals(300002, row(b.getPkValue(), 15L).getInt("sortnumber"));
        assertEquals(0, row(c.getPkValue(), 1L).getInt("sortnumber"));
        // Confirming returns "save" to the caller and closes the form.
        assertEquals("save", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void withoutAViewTheOrderReachesTheViewsOfBusinessFunctions() {
        FormView view = open(null, a.getPkValue());

        moveLastToTopAndConfirm(view);

        // With no view given, view 1 is still untouched, and view 15 still gets the new number
        // 300001 for C.
        assertEquals(0, row(c.getPkValue(), 1L).getInt("sortnumber"));
        assertEquals(300001, row(c.getPkValue(), 15L).getInt("sortnumber"));
    }

    @Test
    void viewOneWeightsGoToTheDirectoryWhenConfigured() {
        // Enables sync mode 3 with org sort number sync to the directory turned on.
        YzjConfig config = new YzjConfig();
        config.setEnable(true);
        config.setSyncMode(3);
        config.setSyncOrgSortNumberToYzj(true);
        YzjConfigServiceHelper.setParameterConfig(config);
        OperateOption option = OperateOption.create();
        option.setVariableValue("isSyncAdminOrgRequired", "true");
        DynamicObject[] path = BusinessDataServiceHelper.load(new Object[] {a.getPkValue(), c.getPkValue()}, "bos_org");
        // Saving A and C again with isSyncAdminOrgRequired set gives C a directory id in
        // fyzjorgid. The id is read back on the next line.
        assertTrue(OperationServiceHelper.executeOperate("save", "bos_org", path, option).isSuccess());
        String yzjOrgId = BusinessDataServiceHelper.loadSingle(c.getPkValue(), "bos_org").getString("fyzjorgid");

        // Here the sort runs in view 1. The directory department with C's id must then carry
        // weight 300001.
        moveLastToTopAndConfirm(open(1L, a.getPkValue()));

        Map<String, Object> department = YzjOrgService.departments().stream().filter(d -> yzjOrgId.equals(d.get("id"))).findFirst().get();
        assertEquals(300001, department.get("weights"));
    }
}
