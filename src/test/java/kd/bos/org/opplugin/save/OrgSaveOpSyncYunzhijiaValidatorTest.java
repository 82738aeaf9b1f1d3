/*
 * Tests the directory sync that runs with each org save. Without enableDirectory nothing is
 * pushed. Once it is enabled, view-1 saves create or update a department whose path joins the
 * names below the root with "\", and the department id comes back on the stored org and on its
 * view-1 row. A directory refusal refuses the save and leaves nothing stored. So does a full name
 * the directory already binds to another org.
 */
package kd.bos.org.opplugin.save;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.enableDirectory;
import static kd.bos.org.OrgTestData.messages;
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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjOrgService;

class OrgSaveOpSyncYunzhijiaValidatorTest {

    @BeforeEach
    void start() {
        Host.start();
    }

    /**
     * Gives null for an org that was never stored, which is how the refusal tests check the
     * outcome.
     */
    private static DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "bos_org");
    }

    /**
     * Finds a department by id among the directory's entries, or null when none has that id.
     */
    private static Map<String, Object> department(String id) {
        return YzjOrgService.departments().stream().filter(d -> id.equals(d.get("id"))).findFirst().orElse(null);
    }

    @Test
    void aDisabledDirectoryIsLeftAlone() {
        DynamicObject org = newOrg("A", ROOT_ORG_ID, 1L);
        assertTrue(save(org).isSuccess());

        assertEquals("", load(org.getPkValue()).getString("fyzjorgid"));
        // Only the department that was there before any sync remains; the save added none.
        assertEquals(1, YzjOrgService.departments().size());
    }

    @Test
    void viewOneChangesReachTheDirectoryAndItsIdsComeBack() {
        enableDirectory();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isSyncAdminOrgRequired", "true");
        // The root is bound first and gets the directory's root id. Later saves need a parent
        // department, as the refusal test below shows.
        assertTrue(OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[] {load(ROOT_ORG_ID)}, option).isSuccess());
        assertEquals(YzjOrgService.ROOT_ID, load(ROOT_ORG_ID).getString("fyzjorgid"));

        DynamicObject a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        DynamicObject c = newOrg("C", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a, c).isSuccess());
        DynamicObject b = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        assertTrue(save(b).isSuccess());
        String bId = load(b.getPkValue()).getString("fyzjorgid");
        // The path leaves out the root's name and joins A's and B's names with a backslash.
        assertEquals("org A\\org B", department(bId).get("department"));
        assertEquals(bId, row(b.getPkValue(), 1L).getString("yzjorgid"));
        // The view-1 row also stores the parent department id, here A's.
        assertEquals(load(a.getPkValue()).getString("fyzjorgid"), row(b.getPkValue(), 1L).getString("yzjparentorgid"));

        DynamicObject storedB = load(b.getPkValue());
        storedB.set("name", "Bee");
        storedB.getDynamicObjectCollection("structure").get(0).set("viewparent", load(c.getPkValue()));
        assertTrue(save(storedB).isSuccess());
        // The rename and the move under C update the same department id rather than creating a new
        // one.
        assertEquals("org C\\Bee", department(bId).get("department"));
    }

    @Test
    void aDirectoryRefusalRefusesTheSave() {
        DynamicObject p = newOrg("P", ROOT_ORG_ID, 1L);
        assertTrue(save(p).isSuccess());
        // P was saved before the directory was on, so it has no department.
        enableDirectory();

        DynamicObject q = newOrg("Q", (Long) p.getPkValue(), 1L);
        // Q's parent department cannot be found, so the save fails and Q is not stored.
        assertEquals(List.of("M00123[parent department of org P\\org Q not found]"), messages(save(q)));
        assertNull(load(q.getPkValue()));
    }

    @Test
    void aFullNameBoundToAnotherOrgInTheDirectoryIsRefused() {
        enableDirectory();
        DynamicObject legal = newOrg("LEG", ROOT_ORG_ID, 1L);
        legal.set("name", "Legal");
        assertTrue(save(legal).isSuccess());
        // A fresh config stands as it did before enableDirectory, so the rename to Law is not
        // pushed and the directory keeps the full name built from Legal bound to LEG.
        YzjConfigServiceHelper.setParameterConfig(new YzjConfig());
        DynamicObject renamed = load(legal.getPkValue());
        renamed.set("name", "Law");
        assertTrue(save(renamed).isSuccess());
        enableDirectory();
        DynamicObject second = newOrg("LEG2", ROOT_ORG_ID, 1L);
        second.set("name", "Legal");

        // LEG2 takes the old name, so its full name matches the one the directory holds for LEG,
        // and the refusal names LEG.
        assertEquals(List.of("M00179[LEG]"), messages(save(second)));
        assertNull(load(second.getPkValue()));
    }
}
