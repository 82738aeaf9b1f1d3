/*
 * Tests the checks that run when org-duty relations are saved through the save operation, using
 * the duty group and orgs that data() stores. Relations are built unsaved and passed together to
 * executeOperate. The batch is therefore checked within itself and against stored rows, and
 * messages reads the error texts of a result.
 */
package kd.bos.org.duty;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.save;
import static kd.bos.org.duty.OrgDutyRelationListPluginTest.make;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class OrgDutySaveValidatorTest {
    private DynamicObject leader;
    private DynamicObject member;
    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void data() {
        Host.start();
        DynamicObject group = make("bos_org_dutygroup", "name", "G");
        leader = make("bos_org_duty", "name", "Leader", "group", group);
        member = make("bos_org_duty", "name", "Member", "group", group);
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        b = newOrg("B", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a, b).isSuccess());
    }

    /**
     * Builds a relation without storing it, unlike make; it is stored only if saveRelations lets
     * it pass.
     */
    private static DynamicObject relation(DynamicObject org, DynamicObject duty) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
        relation.set("org", org);
        relation.set("orgduty", duty);
        return relation;
    }

    private static OperationResult saveRelations(DynamicObject... relations) {
        return OperationServiceHelper.executeOperate("save", "bos_org_dutyrelation", relations, OperateOption.create());
    }

    @Test
    void anOrgLinkedTwiceInAGroupIsRefusedInTheBatchAndAgainstStoredRelations() {
        // A gets Leader and Member of the same group in one batch, and a single message refuses
        // the clash.
        OperationResult twice = saveRelations(relation(a, leader), relation(a, member));
        assertFalse(twice.isSuccess());
        assertEquals(1, messages(twice).size());
        assertTrue(messages(twice).get(0).contains("OrgDutySaveValidator_0"));
        // The passing row of the batch is stored; saving it again is no clash with itself.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("bos_org_dutyrelation", "*",
                new QFilter[] {new QFilter("org", "=", a.getPkValue())});
        assertEquals(leader.getPkValue(), stored.getDynamicObject("orgduty").getPkValue());
        // Saving the stored Leader row again passes, so the check against stored rows ignores a
        // relation's own record.
        assertTrue(saveRelations(stored).isSuccess());
        // A new Member relation for A now clashes with the stored Leader row.
        OperationResult again = saveRelations(relation(a, member));
        assertFalse(again.isSuccess());
        assertTrue(messages(again).get(0).contains("OrgDutySaveValidator_0"));
    }

    @Test
    void anOrgOutsideTheGovernedOrgsIsRefused() {
        // Only A is governed, so A's relation passes and B's is refused with the second message.
        PermissionServiceHelper.setAdminChargeOrgs(List.of((Long) a.getPkValue()));
        assertTrue(saveRelations(relation(a, leader)).isSuccess());
        OperationResult refused = saveRelations(relation(b, leader));
        assertFalse(refused.isSuccess());
        assertTrue(messages(refused).get(0).contains("OrgDutySaveValidator_1"));
    }
}
