/*
 * Saves change records through the bos_org_changerecord save operation. The tests check how a
 * saved record is stamped and carried out: freeze and unfreeze on a business function's structure
 * row, or a new root above the old one. They also check which records the save validators refuse.
 * Before each test, org A is saved under the root in views 1 and 15.
 */
package kd.bos.org.change;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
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
import kd.bos.org.utils.Utils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

class OrgChangeRecordSavePluginTest {

    private DynamicObject a;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a).isSuccess());
    }

    /**
     * An entry row is added only when org or biz is given. Either may still be null on its own,
     * which lets the incomplete-row checks be reached.
     */
    private static DynamicObject record(String changeType, Object orgId, Object bizId) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_org_changerecord");
        record.set("changetype", changeType);
        if (orgId != null || bizId != null) {
            DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
            row.set("org", orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
            row.set("biz", bizId == null ? null : BusinessDataServiceHelper.loadSingle(bizId, "bos_org_biz"));
        }
        return record;
    }

    private static OperationResult saveRecord(DynamicObject record) {
        return OperationServiceHelper.executeOperate("save", "bos_org_changerecord", new DynamicObject[] {record}, OperateOption.create());
    }

    @Test
    void aFreezeRecordIsStampedAndCarriedOutThenAnUnfreezeUndoesIt() {
        DynamicObject record = record("bizfreeze", a.getPkValue(), 15L);
        assertTrue(saveRecord(record).isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "bos_org_changerecord");
        // The number is the current date as yyyy-MM-dd, then _bizfreeze_, then eight word
        // characters.
        assertTrue(stored.getString("number").matches(Utils.formatDate(Utils.getDate(0), "yyyy-MM-dd") + "_bizfreeze_\\w{8}"));
        assertEquals("Organization unit", stored.getString("name"));
        // The save fills the count of rows, the row seq starting at 1, creator 1, and
        // executionstatus C once carried out.
        assertEquals(1, stored.getInt("totalcount"));
        assertEquals(1, stored.getDynamicObjectCollection("entryentity").get(0).getInt("seq"));
        assertEquals(1L, stored.getLong("creator"));
        assertEquals("C", stored.getString("executionstatus"));
        // Only A's row in view 15 is frozen. Its view 1 row is unchanged, so the biz selects the
        // view.
        assertTrue(row(a.getPkValue(), 15L).getBoolean("isfreeze"));
        assertFalse(row(a.getPkValue(), 1L).getBoolean("isfreeze"));

        assertTrue(saveRecord(record("bizunfreeze", a.getPkValue(), 15L)).isSuccess());
        assertFalse(row(a.getPkValue(), 15L).getBoolean("isfreeze"));
    }

    @Test
    void aRootResetPutsANewRootAboveTheOldOne() {
        // A root reset needs no entry rows, only the new root's number and name.
        DynamicObject record = record("resetroot", null, null);
        record.set("newrootorgnumber", "GROUP");
        record.set("newrootorgname", "Group");

        assertTrue(saveRecord(record).isSuccess());

        long newRoot = OrgUnitServiceHelper.getRootOrgId();
        assertEquals("GROUP", BusinessDataServiceHelper.loadSingle(newRoot, "bos_org").getString("number"));
        // A is pushed one level down. Its long number now starts GROUP!ROOT, its full name is
        // joined with underscores, and the old root moves to level 2.
        assertEquals("GROUP!ROOT!A", row(a.getPkValue(), 15L).getString("longnumber"));
        assertEquals("Group_Root organization_org A", row(a.getPkValue(), 1L).getString("fullname"));
        assertEquals(2, row(ROOT_ORG_ID, 17L).getInt("level"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(record.getPkValue(), "bos_org_changerecord").getString("executionstatus"));
    }

    @Test
    void theChecksRefuseDuplicatesIncompleteRowsAndForbiddenResets() {
        DynamicObject later = record("bizfreeze", a.getPkValue(), 15L);
        // Dated tomorrow, one day ahead of today.
        later.set("executiondate", Utils.getDate(1));
        assertTrue(saveRecord(later).isSuccess());
        DynamicObject duplicate = record("bizfreeze", ROOT_ORG_ID, 15L);
        duplicate.set("executiondate", Utils.getDate(1));
        // A second bizfreeze for biz 15 on the same date, though for another org, is refused with
        // message 1.
        assertEquals(List.of("OrgChangeRecordSaveValidator_1"), messages(saveRecord(duplicate)));
        // The pass with biz 17 adds nothing to biz 15 and saves cleanly. The following pass, with
        // biz 15 as its second row, is refused with message 1.
        for (long secondBiz : new long[] {17L, 15L}) {
            DynamicObject twoBizs = record("bizfreeze", a.getPkValue(), 1L);
            twoBizs.set("executiondate", Utils.getDate(1));
            DynamicObject secondRow = twoBizs.getDynamicObjectCollection("entryentity").addNew();
            secondRow.set("org", a);
            secondRow.set("biz", BusinessDataServiceHelper.loadSingle(secondBiz, "bos_org_biz"));
            assertEquals(secondBiz == 15L ? List.of("OrgChangeRecordSaveValidator_1") : List.of(), messages(saveRecord(twoBizs)));
        }
        // A row without an org gets M00199, and a row without a biz gets message 0.
        assertEquals(List.of("M00199"), messages(saveRecord(record("bizunfreeze", null, 15L))));
        assertEquals(List.of("OrgChangeRecordSaveValidator_0"), messages(saveRecord(record("bizunfreeze", a.getPkValue(), null))));

        // Sync mode 3 alone, without enable set, is enough to refuse a root reset with message 2.
        YzjConfig config = new YzjConfig();
        config.setSyncMode(3);
        YzjConfigServiceHelper.setParameterConfig(config);
        assertEquals(List.of("OrgChangeRecordSaveValidator_2"), messages(saveRecord(record("resetroot", null, null))));
        DynamicObject orgConfig = BusinessDataServiceHelper.loadSingle(1L, "bos_org_config");
        orgConfig.set("multiroot", true);
        SaveServiceHelper.save(new DynamicObject[] {orgConfig});
        // With mode 3 still set, turning on multiroot in org config 1 gives BosOrgFormplugin_67
        // instead.
        assertEquals(List.of("BosOrgFormplugin_67"), messages(saveRecord(record("resetroot", null, null))));
    }
}
