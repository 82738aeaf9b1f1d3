/*
 * Tests the freeze operation on administrative orgs. Each test starts the host with a chain A, B,
 * C below the root in view 1, then freezes by id through the operation service. A freeze marks the
 * org's view-1 row frozen and stamps a seal time and a modifier. The root, an org already frozen
 * and an org whose subordinates stay outside the batch are refused. With the directory enabled, a
 * frozen org's department is removed and its ids are cleared, and a directory failure for one org
 * also refuses its ancestors in the same batch.
 */
package kd.bos.org.opplugin.freeze;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.enableDirectory;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjOrgService;
import kd.bos.yzj.service.YzjServiceFactory;

class AdminOrgFreezeOpPluginTest {

    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;

    /** A under the root, B under A, C under B, in view 1. */
    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L);
        assertTrue(save(a).isSuccess());
        b = newOrg("B", (Long) a.getPkValue(), 1L);
        assertTrue(save(b).isSuccess());
        c = newOrg("C", (Long) b.getPkValue(), 1L);
        assertTrue(save(c).isSuccess());
    }

    /**
     * Ids go in the order given; the returned result holds the refusals that messages reads.
     */
    private static OperationResult freeze(Object... ids) {
        return OperationServiceHelper.executeOperate("freeze", "bos_adminorg", ids, OperateOption.create());
    }

    @Test
    void aFrozenOrgHasItsViewOneRowSealedAndStamped() {
        assertTrue(freeze(c.getPkValue()).isSuccess());

        DynamicObject frozen = row(c.getPkValue(), 1L);
        assertTrue(frozen.getBoolean("isfreeze"));
        assertNotNull(frozen.getDate("sealuptime"));
        assertEquals(1L, frozen.getLong("modifier"));
        // The freeze reaches only the orgs given, so C's parent B stays unfrozen.
        assertFalse(row(b.getPkValue(), 1L).getBoolean("isfreeze"));
    }

    @Test
    void theRootAFrozenOrgAndAnOrgWithSubordinatesOutsideAreRefused() {
        assertTrue(freeze(c.getPkValue()).isSuccess());

        // All three are refused in one batch: the root, C frozen just above, and A, whose child B
        // is not in the batch.
        assertEquals(List.of("M00078", "M00212", "M00214"), messages(freeze(ROOT_ORG_ID, c.getPkValue(), a.getPkValue())));
        // A refused org is not frozen, even though the batch held other orgs.
        assertFalse(row(a.getPkValue(), 1L).getBoolean("isfreeze"));
    }

    @Test
    void withTheDirectoryTheOrgLeavesItAndAFailureFlagsItsAncestorsInTheBatch() {
        OperateOption sync = OperateOption.create();
        // This option makes the save below push the orgs to the directory, so each gets a
        // department id.
        sync.setVariableValue("isSyncAdminOrgRequired", "true");
        enableDirectory();
        DynamicObject[] path = BusinessDataServiceHelper.load(new Object[] {a.getPkValue(), b.getPkValue(), c.getPkValue()}, "bos_adminorg");
        assertTrue(OperationServiceHelper.executeOperate("save", "bos_adminorg", path, sync).isSuccess());
        // Read before the freeze, because the freeze clears this id.
        String cId = BusinessDataServiceHelper.loadSingle(c.getPkValue(), "bos_org").getString("fyzjorgid");

        assertTrue(freeze(c.getPkValue()).isSuccess());
        // The department is gone from the directory, and the id is emptied on both the stored org
        // and its view-1 row.
        assertTrue(YzjOrgService.departments().stream().noneMatch(d -> cId.equals(d.get("id"))));
        assertEquals("", BusinessDataServiceHelper.loadSingle(c.getPkValue(), "bos_org").getString("fyzjorgid"));
        assertEquals("", row(c.getPkValue(), 1L).getString("yzjorgid"));

        // B's department gets a sub-department only the directory knows, so B cannot leave it; A,
        // whose own department is cleared here, is refused for B. C, frozen already, is refused.
        YzjOrgParam extra = new YzjOrgParam();
        extra.setFullname("Root organization_org A_org B_extra");
        YzjServiceFactory.getOrgService().add(List.of(extra));
        DynamicObject storedA = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "bos_org");
        storedA.set("fyzjorgid", "");
        SaveServiceHelper.save(new DynamicObject[] {storedA});
        String bId = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "bos_org").getString("fyzjorgid");

        // C is refused as already frozen. B is refused because its department holds the extra
        // sub-department. A is refused with org B named, since a descendant in the same batch
        // failed.
        assertEquals(List.of("M00212", "AbstractOrgOpValidator_1[B, org B, department " + bId + " has sub-departments]", "M00215[org B]"),
                messages(freeze(a.getPkValue(), b.getPkValue(), c.getPkValue())));
    }

    /**
     * S2 and S2X are siblings, and the number S2 begins S2X. Only S2X's department gets an extra
     * sub-department, so the test checks that S2X's failure is not pinned on S2.
     */
    @Test
    void aFailedOrgBlamesNoSiblingWhoseNumberStartsItsOwn() {
        enableDirectory();
        DynamicObject s2 = newOrg("S2", ROOT_ORG_ID, 1L);
        DynamicObject s2x = newOrg("S2X", ROOT_ORG_ID, 1L);
        assertTrue(save(s2, s2x).isSuccess());
        YzjOrgParam extra = new YzjOrgParam();
        extra.setFullname("Root organization_org S2X_extra");
        YzjServiceFactory.getOrgService().add(List.of(extra));

        List<String> refusals = messages(freeze(s2.getPkValue(), s2x.getPkValue()));

        // Exactly one refusal comes back, and S2 itself is frozen.
        assertEquals(1, refusals.size(), refusals.toString());
        assertTrue(row(s2.getPkValue(), 1L).getBoolean("isfreeze"));
    }
}
