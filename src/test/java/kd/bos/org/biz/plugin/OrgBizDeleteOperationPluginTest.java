/*
 * Runs the delete operation of bos_org_biz on custom org types. Deleting a type removes its view
 * schemas and the structure rows in them. The delete is refused, per type, when a structure row in
 * one of its views places an org under a parent. Host.start runs before each test.
 */
package kd.bos.org.biz.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.org.OrgTestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class OrgBizDeleteOperationPluginTest {

    @BeforeEach
    void start() {
        Host.start();
    }

    @Test
    void deletesTypeWithItsStructureRowsAndViewSchemas() {
        DynamicObject type = OrgTestData.orgType("90", "fis90", true, true, "1", true);
        // One enabled default view on type 90, holding org A as a root with no parent.
        DynamicObject view = OrgTestData.view("90", type, true, true);
        DynamicObject top = OrgTestData.org("A", view, 0L);
        OperateOption option = OperateOption.create();

        // The option is kept so the variable the delete writes into it can be read afterwards.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "bos_org_biz", new Object[] {type.getPkValue()}, option);

        assertTrue(result.isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(type.getPkValue(), "bos_org_biz"));
        assertNull(BusinessDataServiceHelper.loadSingle(view.getPkValue(), "bos_org_viewschema"));
        // No structure row of A is left, so rows in the type's views go with the type.
        assertFalse(QueryServiceHelper.exists("bos_org_structure", new QFilter[] {new QFilter("org", "=", top.getPkValue())}));
        // Built-in view 15 is kept, so only the deleted type's views are removed.
        assertNotNull(BusinessDataServiceHelper.loadSingle(15L, "bos_org_viewschema"));
        // The delete leaves four view schema entity ids in the option under ignorerefentityids,
        // joined by commas in this order.
        assertEquals("bos_org_viewschema_main,bos_org_viewschema,bos_org_viewschema_ou,bos_org_viewschema_biz",
                option.getVariableValue("ignorerefentityids"));
    }

    @Test
    void refusesTypeWhoseStructurePlacesAnOrgUnderAParent() {
        DynamicObject type = OrgTestData.orgType("90", "fis90", true, true, "1", true);
        DynamicObject free = OrgTestData.orgType("91", "fis91", true, true, "1", true);
        DynamicObject view = OrgTestData.view("90", type, true, true);
        DynamicObject top = OrgTestData.org("A", view, 0L);
        // B is placed under A in view 90. This parented row is what blocks deleting type 90.
        OrgTestData.org("B", view, (Long) top.getPkValue());

        // Types 90 and 91 are deleted in one batch, so the refusal is seen to apply per type.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "bos_org_biz",
                new Object[] {type.getPkValue(), free.getPkValue()}, OperateOption.create());

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        // One message, naming the view and the child org, tied to type 90's primary key.
        assertEquals("M00133[view 90, org B]", result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(type.getPkValue(), result.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertNotNull(BusinessDataServiceHelper.loadSingle(type.getPkValue(), "bos_org_biz"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(view.getPkValue(), "bos_org_viewschema"));
        // Both structure rows of view 90 remain after the refusal.
        assertEquals(2, QueryServiceHelper.query("bos_org_structure", "id", new QFilter[] {new QFilter("view", "=", view.getPkValue())}).size());
        // The other type of the batch passes and is deleted.
        assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "bos_org_biz"));
    }
}
