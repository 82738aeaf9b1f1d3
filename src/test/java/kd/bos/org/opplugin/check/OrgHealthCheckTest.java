/*
 * Tests the org health check operation and the repair dialog that reads its results. damage()
 * builds a small tree and then writes broken values through SaveServiceHelper and raw SQL, which
 * skip the save operation, so only the health check finds them. check runs the healthcheck
 * operation. When asked, it passes a master id under which the check records history rows.
 * openDialog hands the same id, with the errors grouped by byOrg, to the bos_org_healthcheck form,
 * whose repair tab lists fixes; selecting rows and pressing btnok applies them.
 */
package kd.bos.org.opplugin.check;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.enableDirectory;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.service.YzjOrgService;

class OrgHealthCheckTest {

    /**
     * Shared by check and openDialog, so the dialog finds the history the check wrote under it.
     */
    private static final long MASTER_ID = 777L;
    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;

    /**
     * A under the root with B under it, and C under the root, in views 1 and 15; then A's view-1
     * leaf flag is set, B's view-15 long number and view-1 full name are wrong and its view-1
     * control-unit flag is off, C carries a corporation flag without view 17, a number with a
     * trailing space and a duplicate full-name row.
     */
    @BeforeEach
    void damage() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a).isSuccess());
        b = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        c = newOrg("C", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(b, c).isSuccess());
        set(row(a.getPkValue(), 1L), "isleaf", true);
        set(row(b.getPkValue(), 15L), "longnumber", "X!B");
        DynamicObject adminRowB = row(b.getPkValue(), 1L);
        adminRowB.set("isctrlunit", false);
        set(adminRowB, "fullname", "wrong");
        // C is given the corporation flag while it has no view-17 row, and its number gets a
        // trailing space.
        DynamicObject storedC = BusinessDataServiceHelper.loadSingle(c.getPkValue(), "bos_org");
        storedC.set("fiscorporation", true);
        set(storedC, "number", "C ");
        // The raw insert adds a second zh_CN full-name row for C's view-15 structure row.
        DB.execute(DBRoute.basedata, "insert into t_org_structure_l (fid, flocaleid, ffullname) values (?, 'zh_CN', 'dup')",
                new Object[] {row(c.getPkValue(), 15L).getPkValue()});
    }

    private static void set(DynamicObject object, String field, Object value) {
        object.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    /**
     * Without the master id variable the check still reports errors; the final check of the repair
     * test runs this way.
     */
    private OperationResult check(boolean withMasterId) {
        OperateOption option = OperateOption.create();
        if (withMasterId) {
            // The variable is passed as a string, while openDialog passes the same id as a long.
            option.setVariableValue("OPERATION_HEALTH_REPAIR_MASTERID", Long.toString(MASTER_ID));
        }
        return OperationServiceHelper.executeOperate("healthcheck", "bos_org",
                new Object[] {ROOT_ORG_ID, a.getPkValue(), b.getPkValue(), c.getPkValue()}, option);
    }

    /**
     * Groups messages by org id, where LinkedHashMap keeps the order in which orgs first appear
     * and each list keeps the order of its messages.
     */
    private static Map<Object, List<String>> byOrg(OperationResult result) {
        Map<Object, List<String>> errors = new LinkedHashMap<>();
        result.getAllErrorOrValidateInfo().forEach(info -> errors.computeIfAbsent(info.getPkValue(), k -> new ArrayList<>()).add(info.getMessage()));
        return errors;
    }

    private FormView openDialog(Map<Object, List<String>> errors) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_healthcheck");
        parameter.setCustomParam("OPERATION_HEALTH_REPAIR_MASTERID", MASTER_ID);
        parameter.setCustomParam("OPERATION_HEALTH_REPAIR_ERROR", errors);
        return Host.open(parameter);
    }

    @Test
    void eachDamageIsReportedAgainstItsOrgAndRecorded() {
        Map<Object, List<String>> errors = byOrg(check(true));

        // A has one message, for its view-1 leaf flag, even though B sits under it.
        assertEquals(List.of("M00161[org A, Administrative view]"), errors.get(a.getPkValue()));
        assertEquals(List.of("BosOrgFormplugin_36", "OrgHealthCheckValidator_1", "OrgHealthCheckValidator_0"), errors.get(b.getPkValue()));
        // C's five messages cover the corporation flag without view 17, the trailing space, the
        // duplicate name row and BosOrgFormplugin_34 twice.
        assertEquals(List.of("M00157[Corporation view, Corporation]", "BosOrgFormplugin_34", "OrgHealthCheckValidator_1",
                "M00205[Organization unit view, zh_CN]", "BosOrgFormplugin_34"), errors.get(c.getPkValue()));
        // The root is checked as well but is undamaged, so it gets no entry.
        assertFalse(errors.containsKey(ROOT_ORG_ID));
        // B's history row is found by master id and org, and its columns are read back as strings.
        DynamicObject history = QueryServiceHelper.queryOne("bos_org_history", "enable,bankaccount",
                new QFilter[] {new QFilter("masterid", "=", MASTER_ID), new QFilter("org", "=", b.getPkValue())});
        assertEquals("8", history.getString("enable"));
        assertEquals("[{\"t\":11,\"k\":1},{\"t\":9,\"k\":1,\"l\":\"zh_CN\"},{\"t\":8,\"k\":15}]", history.getString("bankaccount"));
    }

    @Test
    void theDialogShowsTheResultsAndBuildsTheRepairRowsFromTheHistory() {
        FormView view = openDialog(byOrg(check(true)));
        // The result grid has one row per message: 1 for A, 3 for B and 5 for C make 9.
        assertEquals(9, view.getModel().getEntryRowCount("resultentryentity"));
        Tab tab = view.getControl("tabap");

        tab.select("errortabpageap");
        // The OK button is hidden on the error tab and shown on the repair tab.
        assertFalse(view.getVisible("btnok"));
        tab.select("repairtabpageap");

        assertTrue(view.getVisible("btnok"));
        List<String> rows = view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("number") + "|" + row.getString("type") + "|" + row.getString("before")).collect(Collectors.toList());
        // The repair grid is built from the history and has seven rows, fewer than the nine
        // messages.
        assertEquals(7, rows.size());
        // Each row joins number, type and the value before repair, so B's row carries the damaged
        // long number X!B.
        assertTrue(rows.contains("B|BosOrgFormplugin_43M00067Organization unit view|X!B"), rows.toString());
        assertTrue(rows.contains("A|BosOrgFormplugin_45M00067Administrative view|BosOrgFormplugin_47"), rows.toString());
    }

    @Test
    void repairFixesEveryRowAndASecondCheckFindsNothing() {
        FormView view = openDialog(byOrg(check(true)));
        ((Tab) view.getControl("tabap")).select("repairtabpageap");
        // Fills the indices 0 to n-1 so every repair row is selected.
        int[] all = new int[view.getModel().getEntryRowCount("entryentity")];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        ((EntryGrid) view.getControl("entryentity")).selectRows(all, 0);

        view.click("btnok");

        // Every row ends with status D once the repair has run.
        assertTrue(view.getModel().getEntryEntity("entryentity").stream().allMatch(row -> "D".equals(row.getString("status"))));
        // B's long number is rebuilt from its parent chain as ROOT!A!B, and its full name from the
        // chain's names joined by underscores.
        assertEquals("ROOT!A!B", row(b.getPkValue(), 15L).getString("longnumber"));
        assertEquals("Root organization_org A_org B", row(b.getPkValue(), 1L).getString("fullname"));
        assertTrue(row(b.getPkValue(), 1L).getBoolean("isctrlunit"));
        // A has a child, so its leaf flag is cleared.
        assertFalse(row(a.getPkValue(), 1L).getBoolean("isleaf"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(c.getPkValue(), "bos_org").getString("number"));
        assertFalse(BusinessDataServiceHelper.loadSingle(c.getPkValue(), "bos_org").getBoolean("fiscorporation"));
        // Three history rows now hold enable 9, one for each damaged org A, B and C.
        assertEquals(3, QueryServiceHelper.query("bos_org_history", "id", new QFilter[] {new QFilter("enable", "=", "9")}).size());
        // A new check over the same four orgs finds nothing.
        assertTrue(check(false).getAllErrorOrValidateInfo().isEmpty());
    }

    @Test
    void repairRebuildsTheLongNumbersOfMoreThanAPageOfDescendants() {
        DynamicObject p = newOrg("P", ROOT_ORG_ID, 15L);
        assertTrue(save(p).isSuccess());
        set(row(p.getPkValue(), 15L), "longnumber", "X!P");
        // 1001 children of P, each given a long number under the wrong X!P prefix and saved
        // directly.
        DynamicObject[] children = new DynamicObject[1001];
        for (int i = 0; i < children.length; i++) {
            children[i] = newOrg("P" + i, (Long) p.getPkValue(), 15L);
            children[i].getDynamicObjectCollection("structure").get(0).set("longnumber", "X!P!P" + i);
        }
        SaveServiceHelper.save(children);
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATION_HEALTH_REPAIR_MASTERID", Long.toString(MASTER_ID));
        // Only P is checked, yet repairing it has to rewrite its descendants too.
        FormView view = openDialog(byOrg(OperationServiceHelper.executeOperate("healthcheck", "bos_org", new Object[] {p.getPkValue()}, option)));
        ((Tab) view.getControl("tabap")).select("repairtabpageap");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1}, 0);

        view.click("btnok");

        assertEquals("ROOT!P", row(p.getPkValue(), 15L).getString("longnumber"));
        // No structure row keeps the X!P prefix, so every one of the 1001 children was rewritten,
        // not only a first batch of them.
        assertEquals(List.of(), QueryServiceHelper.query("bos_org_structure", "longnumber", new QFilter[] {new QFilter("longnumber", "like", "X!P%")}).stream().map(r -> r.getString("longnumber")).collect(Collectors.toList()));
    }

    @Test
    void aDirectoryParentIdBoundToAnOrgOutsideTheBatchIsCheckedAgainstTheViewParent() {
        enableDirectory();
        DynamicObject aud = newOrg("AUD", ROOT_ORG_ID, 1L);
        DynamicObject vat = newOrg("VAT", ROOT_ORG_ID, 1L);
        assertTrue(save(aud, vat).isSuccess());
        set(row(vat.getPkValue(), 1L), "yzjparentorgid", BusinessDataServiceHelper.loadSingle(aud.getPkValue(), "bos_org").getString("fyzjorgid"));

        // Only VAT is in the batch, so the bound id belongs to an org outside it, and the check
        // compares it with VAT's view parent.
        OperationResult result = OperationServiceHelper.executeOperate("healthcheck", "bos_org", new Object[] {vat.getPkValue()}, OperateOption.create());

        assertEquals(List.of("BosOrgFormplugin_24[org VAT]"), byOrg(result).get(vat.getPkValue()));
    }

    @Test
    void repairRestoresLostDirectoryIdsOfAnOrgAndOfTheRoot() {
        enableDirectory();
        OperateOption sync = OperateOption.create();
        // The sync variable makes the save operation give the root and D directory ids.
        sync.setVariableValue("isSyncAdminOrgRequired", "true");
        DynamicObject d = newOrg("D", ROOT_ORG_ID, 1L);
        DynamicObject root = BusinessDataServiceHelper.loadSingle(ROOT_ORG_ID, "bos_org");
        assertTrue(OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[] {root}, sync).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[] {d}, sync).isSuccess());
        // D's id is kept for the comparison after repair, and then both ids are blanked by direct
        // saves.
        String yzjOrgId = BusinessDataServiceHelper.loadSingle(d.getPkValue(), "bos_org").getString("fyzjorgid");
        set(BusinessDataServiceHelper.loadSingle(d.getPkValue(), "bos_org"), "fyzjorgid", "");
        set(BusinessDataServiceHelper.loadSingle(ROOT_ORG_ID, "bos_org"), "fyzjorgid", "");
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATION_HEALTH_REPAIR_MASTERID", Long.toString(MASTER_ID));
        OperationResult result = OperationServiceHelper.executeOperate("healthcheck", "bos_org", new Object[] {ROOT_ORG_ID, d.getPkValue()}, option);
        // Only D's message is asserted here, while repairing rows 0 and 1 below restores both ids.
        assertEquals(List.of("BosOrgFormplugin_19[org D]"), byOrg(result).get(d.getPkValue()));
        FormView view = openDialog(byOrg(result));
        ((Tab) view.getControl("tabap")).select("repairtabpageap");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1}, 0);

        view.click("btnok");

        assertEquals(yzjOrgId, BusinessDataServiceHelper.loadSingle(d.getPkValue(), "bos_org").getString("fyzjorgid"));
        // The root gets the directory service's root id, not a value kept in the test.
        assertEquals(YzjOrgService.ROOT_ID, BusinessDataServiceHelper.loadSingle(ROOT_ORG_ID, "bos_org").getString("fyzjorgid"));
        assertTrue(view.getModel().getEntryEntity("entryentity").stream().allMatch(row -> "D".equals(row.getString("status"))));
    }

    @Test
    void repairRebuildsEachLanguageOfAFullNameAsTheSaveDoes() {
        DynamicObject intl = newOrg("INT", ROOT_ORG_ID, 1L);
        LocaleString name = new LocaleString();
        // The name has two languages, so the full name has two as well.
        name.put("zh_CN", "Intl");
        name.put("en_US", "International");
        intl.set("name", name);
        assertTrue(save(intl).isSuccess());
        DynamicObject damaged = row(intl.getPkValue(), 1L);
        // Only the zh_CN full name is damaged.
        damaged.getLocaleString("fullname").setItem("zh_CN", "broken");
        SaveServiceHelper.save(new DynamicObject[] {damaged});
        OperateOption option = OperateOption.create();
        option.setVariableValue("OPERATION_HEALTH_REPAIR_MASTERID", Long.toString(MASTER_ID));
        FormView view = openDialog(byOrg(OperationServiceHelper.executeOperate("healthcheck", "bos_org", new Object[] {intl.getPkValue()}, option)));
        ((Tab) view.getControl("tabap")).select("repairtabpageap");
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);

        view.click("btnok");

        // Both languages are rebuilt as the root's name, an underscore and the org's name, not
        // only the damaged zh_CN value.
        assertEquals(Map.of("zh_CN", "Root organization_Intl", "en_US", "Root organization_International"),
                Map.copyOf(row(intl.getPkValue(), 1L).getLocaleString("fullname")));
    }
}
