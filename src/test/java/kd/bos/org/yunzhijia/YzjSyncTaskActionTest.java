/*
 * Drives org sync tasks end to end against a file-backed directory. config(...) restarts the host
 * with yzj.directory pointing at a JSON file and stores a sync configuration, and firstSync runs
 * one automatic task so every test starts from the synced tree. Tests then edit the directory
 * through IYzjOrgService or swap its file with directory(...), start another task, and read the
 * outcome through tree() and reports(). With autoSync off a task only writes reports, which
 * OrgSyncOperation.syncByReportId applies later; with it on, the task applies them itself. config,
 * directory, tree and reports are package-visible because the other sync tests reuse them.
 */
package kd.bos.org.yunzhijia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.org.OrgSyncOperation;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;
import kd.bos.yzj.service.YzjOrgService;
import kd.bos.host.Host;

/** Tasks run against the directory of src/test/resources/yzj/directory.json. */
class YzjSyncTaskActionTest {
    /**
     * Initialised when JUnit creates the test instance, which happens before firstSync restarts
     * the host.
     */
    private final IYzjOrgService directory = YzjServiceFactory.getOrgService();

    static YzjConfig config(boolean autoSync) {
        // The yzj.directory property exists only while Host.start() runs and is cleared right
        // after, so it does not linger in the system properties for other tests.
        System.setProperty("yzj.directory", "src/test/resources/yzj/directory.json");
        Host.start();
        System.clearProperty("yzj.directory");
        // A new config is built on each call; autoSync is the only setting callers choose, and the
        // others are the same for every test.
        YzjConfig config = new YzjConfig();
        config.setEnable(true);
        config.setSyncMode(2);
        config.setSyncOrgSortNumberFromYzj(true);
        config.setStartModel(1);
        config.setAutoSync(autoSync);
        YzjConfigServiceHelper.setParameterConfig(config);
        return config;
    }

    /** The directory turns into the one of src/test/resources/yzj/<name>.json. */
    static void directory(String name) {
        // Same property window as in config, but here YzjOrgService.reset() swaps the directory
        // and no host restart happens.
        System.setProperty("yzj.directory", "src/test/resources/yzj/" + name + ".json");
        YzjOrgService.reset();
        System.clearProperty("yzj.directory");
    }

    @BeforeEach
    void firstSync() {
        // Every test here starts after one automatic sync of directory.json, and an empty return
        // is the successful start the tests expect.
        assertEquals("", YzjSyncTaskAction.start(config(true)));
    }

    /** The admin view's full names in long-number order, frozen ones marked with "*". */
    static List<String> tree() {
        // Ordering by longnumber keeps each parent ahead of its children, since a child's long
        // number extends its parent's; siblings follow their numbers, not their names, which is
        // why QA can come before East Coast after a move.
        return QueryServiceHelper.query("bos_org_structure", "fullname,isfreeze", new QFilter[] {new QFilter("view", "=", 1L)}, "longnumber")
                .stream().map(row -> row.getString("fullname") + (row.getBoolean("isfreeze") ? "*" : "")).collect(Collectors.toList());
    }

    /** The latest task's org reports as "object:status:operation:property", one per entry. */
    static List<String> reports() {
        return reports("org");
    }

    /** The latest task's reports of the data type as "object:status:operation:property", one per entry. */
    static List<String> reports(String dataType) {
        // Only the task flagged islatest is read, so calling this right after a start returns that
        // task's reports.
        DynamicObject task = QueryServiceHelper.queryOne("bos_yzj_synctask", "id", new QFilter[] {new QFilter("islatest", "=", true)});
        // One string per report entry, so a report with two changed properties gives two strings;
        // sorting makes list comparisons independent of query order.
        return QueryServiceHelper.query("bos_yzj_syncreport", "syncobject,status,entryentity.operation op,entryentity.property property",
                new QFilter[] {new QFilter("task", "=", task.getLong("id")), new QFilter("datatype", "=", dataType)}).stream()
                .map(row -> row.getString("syncobject") + ":" + row.getString("status") + ":" + row.getString("op") + ":" + row.getString("property"))
                .sorted().collect(Collectors.toList());
    }

    /**
     * Callers pass null for the fields a request does not use, for example only an id for a delete
     * and only a full name for an add.
     */
    private static YzjOrgParam param(String id, String fullname, String name) {
        YzjOrgParam param = new YzjOrgParam();
        param.setYzjOrgId(id);
        param.setFullname(fullname);
        param.setName(name);
        return param;
    }

    @Test
    void aTaskReportsTheDirectorysChangesAndApplyingThemMatchesTheTree() {
        assertEquals(List.of("Root organization", "Root organization_RD", "Root organization_RD_QA", "Root organization_Sales",
            "Root organization_Sales_East", "Root organization_Sales_West"), tree());
        // Four directory changes in one round: a rename of East, a move of QA under Sales, a
        // delete of West and a new Lab under RD.
        directory.updateNameById(List.of(param("d-east", null, "East Coast")));
        YzjOrgParam move = param("d-qa", null, null);
        move.setMoveToYzjOrgId("d-sales");
        directory.move(List.of(move));
        directory.deleteById(List.of(param("d-west", null, null)));
        directory.add(List.of(param(null, "Root organization_RD_Lab", null)));
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setAutoSync(false);
        // autoSync off makes this task only report, so the tree stays as the first sync left it
        // until syncByReportId runs.
        assertEquals("", YzjSyncTaskAction.start(config));
        // A rename reports both name and fullname, a move reports yzjparentorgid plus QA's
        // fullname, the deleted West becomes a freeze rather than a delete, and the add has an
        // empty property.
        assertEquals(List.of("East Coast:0:edit:fullname", "East Coast:0:edit:name", "Lab:0:add:", "QA:0:edit:fullname",
            "QA:0:move:yzjparentorgid", "West:0:freeze:isfreeze"), reports());
        DynamicObject task = QueryServiceHelper.queryOne("bos_yzj_synctask", "id,unsynccount", new QFilter[] {new QFilter("islatest", "=", true)});
        assertEquals(5, task.getInt("unsynccount"));
        List<Long> ids = QueryServiceHelper.query("bos_yzj_syncreport", "id", new QFilter[] {new QFilter("task", "=", task.getLong("id"))})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        // Every report of the task is applied in one batch; the ids come from the task filter
        // alone, so the test does not arrange their order.
        assertTrue(new OrgSyncOperation(new SyncContextParam(task.getLong("id"), config)).syncByReportId(ids));
        // West stays in the tree with a * because its deletion was applied as a freeze.
        assertEquals(List.of("Root organization", "Root organization_RD", "Root organization_RD_Lab", "Root organization_Sales",
            "Root organization_Sales_QA", "Root organization_Sales_East Coast", "Root organization_Sales_West*"), tree());
        assertTrue(reports().stream().allMatch(report -> report.contains(":1:")));
        // Applying also writes an after backup row in bos_yzj_org for the renamed org, linked to
        // this task.
        assertTrue(QueryServiceHelper.exists("bos_yzj_org", new QFilter[] {new QFilter("task", "=", task.getLong("id")),
            new QFilter("backuptype", "=", "after"), new QFilter("org.fyzjorgid", "=", "d-east")}));
    }

    @Test
    void departmentsMovedUnderOneUnchangedParentAllMove() {
        YzjOrgParam west = param("d-west", null, null);
        YzjOrgParam qa = param("d-qa", null, null);
        west.setMoveToYzjOrgId("d-east");
        qa.setMoveToYzjOrgId("d-east");
        // Both departments move under East, whose own place does not change, and the task must
        // move both of them, not only the first.
        directory.move(List.of(west, qa));
        // The stored config still has autoSync on from firstSync, so this task applies its reports
        // itself.
        assertEquals("", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
        assertEquals(List.of("Root organization", "Root organization_RD", "Root organization_Sales", "Root organization_Sales_East",
            "Root organization_Sales_East_QA", "Root organization_Sales_East_West"), tree());
        assertTrue(reports().stream().allMatch(report -> report.contains(":1:")));
    }

    @Test
    void newDepartmentsApartFromTheirParentsReportAllGetTheParent() {
        DynamicObject east = BusinessDataServiceHelper.loadSingle("bos_org_structure", "id,yzjorgid",
            new QFilter[] {new QFilter("yzjorgid", "=", "d-east")});
        // Clearing East's yzjorgid leaves the local East without its directory id before two
        // children are added under it in the directory.
        east.set("yzjorgid", "");
        SaveServiceHelper.save(new DynamicObject[] {east});
        directory.add(List.of(param(null, "Root organization_Sales_East_North", null), param(null, "Root organization_Sales_East_South", null)));
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setAutoSync(false);
        assertEquals("", YzjSyncTaskAction.start(config));
        long taskId = QueryServiceHelper.queryOne("bos_yzj_synctask", "id", new QFilter[] {new QFilter("islatest", "=", true)}).getLong("id");
        // Only North's and South's reports are applied; the check is that both still land under
        // East.
        List<Long> adds = QueryServiceHelper.query("bos_yzj_syncreport", "id", new QFilter[] {new QFilter("task", "=", taskId),
            new QFilter("syncobject", "in", List.of("North", "South"))}).stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        assertTrue(new OrgSyncOperation(new SyncContextParam(taskId, config)).syncByReportId(adds));
        // tree() also serves as the failure message, so a mismatch prints the actual tree.
        assertTrue(tree().containsAll(List.of("Root organization_Sales_East_North", "Root organization_Sales_East_South")), tree().toString());
    }

    @Test
    void aFrozenOrgBackInTheDirectoryIsUnfrozenAndIgnoredOperationsAreLeft() {
        DynamicObject west = BusinessDataServiceHelper.loadSingle("bos_org_structure", "id,isfreeze",
                new QFilter[] {new QFilter("view", "=", 1L), new QFilter("org.fyzjorgid", "=", "d-west")});
        // West is frozen locally while it is still present in the directory, so the next task
        // reports an unfreeze for it.
        west.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {west});
        directory.updateNameById(List.of(param("d-east", null, "East Coast")));
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // Putting edit among the ignored org operations gives the rename entries status 4 and
        // leaves East's name unchanged, while West's unfreeze is still applied.
        config.getOrgIgnoreOperations().add("edit");
        assertEquals("", YzjSyncTaskAction.start(config));
        assertEquals(List.of("East Coast:4:edit:fullname", "East Coast:4:edit:name", "West:1:unfreeze:isfreeze"), reports());
        assertTrue(tree().contains("Root organization_Sales_East"));
        assertTrue(tree().contains("Root organization_Sales_West"));
    }

    @Test
    void aDepartmentWithoutParentIsLeftForManualHandling() {
        // The orphan directory holds a department Lost with no parent.
        directory("orphan");
        assertEquals("", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
        // Lost gets only a manual entry on yzjparentorgid with status 3, and none of its entries
        // has status 0 or 1.
        assertTrue(reports().contains("Lost:3:manual:yzjparentorgid"));
        assertFalse(reports().stream().anyMatch(report -> report.startsWith("Lost:0") || report.startsWith("Lost:1")));
    }

    @Test
    void aSecondTaskWhileOneRunsIsRefusedAndABadConfigurationFailsTheTask() {
        // A running flag in the cache makes the next start return M00034 without running a task.
        YzjSyncCache.updateTaskRunningStatus();
        assertEquals("M00034", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
        // The flag must be removed before the second check, or that start would be refused the
        // same way.
        YzjSyncCache.removeTaskStatus();
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // Sync mode 1 makes start return M00039; the progress cache then holds status 3 and the
        // running flag is cleared again.
        config.setSyncMode(1);
        assertEquals("M00039", YzjSyncTaskAction.start(config));
        assertEquals(3, ((Number) YzjSyncCache.getTaskProgressInfo().get("status")).intValue());
        assertFalse(YzjSyncCache.isTaskRunning());
    }
}
