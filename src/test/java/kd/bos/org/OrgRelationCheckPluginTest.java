/*
 * Builds an org type relation from business type 1 to 15 with relations from one org to two units,
 * then drives the bos_org_relationcheck form. Picking an entity lists its relation types. Picking
 * a row and a from-org lists the to-orgs related to that org.
 */
package kd.bos.org;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgRelationCheckPluginTest {

    /**
     * Fields come as alternating name and value arguments, so an even count is expected. The
     * object is saved directly through SaveServiceHelper, not through the save operation.
     */
    private static DynamicObject saved(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    @Test
    void anEntitysOrgRelationsAreListedAndARelationYieldsItsOrgs() {
        Host.start();
        // Both from-orgs sit in views 1 and 15, but the two units sit only in view 15, the to-type
        // of the relation.
        DynamicObject settle = newOrg("S", ROOT_ORG_ID, 1L, 15L);
        DynamicObject other = newOrg("O", ROOT_ORG_ID, 1L, 15L);
        DynamicObject unit1 = newOrg("U1", ROOT_ORG_ID, 15L);
        DynamicObject unit2 = newOrg("U2", ROOT_ORG_ID, 15L);
        assertTrue(save(settle, other, unit1, unit2).isSuccess());
        DynamicObject type = saved("bos_org_typerelation", "number", "T01", "fromtype", BusinessDataServiceHelper.loadSingle(1L, "bos_org_biz"),
                "totype", BusinessDataServiceHelper.loadSingle(15L, "bos_org_biz"));
        saved("bos_org_orgrelation", "typerelation", type, "fromorg", settle, "toorg", unit1);
        saved("bos_org_orgrelation", "typerelation", type, "fromorg", settle, "toorg", unit2);
        // This relation starts from the other org. It must not appear when the settle org is
        // picked, which keeps the final list to exactly two units.
        saved("bos_org_orgrelation", "typerelation", type, "fromorg", other, "toorg", unit1);
        DynamicObject entityObject = saved("bos_entityobject", "number", "test_relationbill");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_relationcheck");
        FormView view = Host.open(parameter);

        // Setting entityobj is what fills relationtypeentry. One row is expected, for the unit org
        // field of test_relationbill.
        view.getModel().setValue("entityobj", entityObject.getPkValue());
        assertEquals(1, view.getModel().getEntryRowCount("relationtypeentry"));
        DynamicObject relationRow = view.getModel().getEntryEntity("relationtypeentry").get(0);
        assertEquals("(unitorg)OrgRelationCheckPlugin_5unitorg", relationRow.getString("tofieldname"));
        assertEquals("15", relationRow.getDynamicObject("totype").getString("fnumber"));

        ((EntryGrid) view.getControl("relationtypeentry")).clickRow(0);
        view.getModel().setValue("fromorg", settle.getPkValue());

        List<Object> related = view.getModel().getEntryEntity("toorgentry").stream().map(row -> row.getDynamicObject("org").getPkValue())
                .collect(Collectors.toList());
        // The units come back in the order their relations were saved, unit1 then unit2.
        assertEquals(List.of(unit1.getPkValue(), unit2.getPkValue()), related);
    }
}
