/*
 * Tests the user half of sync tasks on top of the org sync. firstSync restarts with directory.json
 * and disableuser on and runs an automatic task; the tests then swap in users2 or partjobs, or
 * edit local users, and run another task. users() flattens every local user job entry into one
 * comparable string, and reportsAndUsers merges one user's reports with those strings. The last
 * test calls the two fetchers directly to check how raw directory data is split into user,
 * part-time job and supplier lists.
 */
package kd.bos.org.yunzhijia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.partner.GetYzjSupplierDataImpl;
import kd.bos.org.yunzhijia.diff.impl.user.GetYzjUserDataImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/** The user half of sync tasks: users of src/test/resources/yzj/directory.json, then of users2.json. */
class YzjUserSyncTest {

    @BeforeEach
    void firstSync() {
        YzjSyncTaskActionTest.config(true).setDisableuser(true);
        // The task uses the config read back by getConfig, so the first sync of directory.json has
        // run before any test body.
        assertEquals("", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
    }

    /** Each local user with a number as "number name phone enabled: position@department[*headed][+part][^superior]...". */
    static List<String> users() {
        // Gives one string per job entry, so a user with a part-time job yields two lines; the
        // administrator is filtered out and a null superior adds nothing. Bob's "Tester@West+^Ann"
        // is a part-time job in West whose superior is Ann.
        return QueryServiceHelper.query("bos_user", "number,name,phone,enable,entryentity.position pos,entryentity.dpt.name dpt,"
                + "entryentity.isincharge head,entryentity.ispartjob part,entryentity.superior.name sup", null, "number").stream()
                .filter(row -> !"administrator".equals(row.getString("number")))
                .map(row -> row.getString("number") + " " + row.getString("name") + " " + row.getString("phone") + " " + row.getBoolean("enable")
                    + ": " + row.getString("pos") + "@" + row.getString("dpt") + (row.getBoolean("head") ? "*" : "")
                    + (row.getBoolean("part") ? "+" : "") + (row.getString("sup") == null ? "" : "^" + row.getString("sup")))
                .collect(Collectors.toList());
    }

    @Test
    void aSyncFromTheListBringsTheLocalUsersInLineWithTheDirectory() throws Exception {
        // After the first sync, Ann heads East, Bob has a part-time Tester job under Ann, and Cat
        // holds a part-time Advisor job in RD.
        assertEquals(List.of("A1 Ann 111 true: Lead@East*", "B1 Bob 222 true: Engineer@West", "B1 Bob 222 true: Tester@West+^Ann",
            "C1 Cat 333 true: QA@QA", "C1 Cat 333 true: Advisor@RD+"), users());
        // users2 replaces the directory without a restart, so the next task compares it with the
        // users just synced.
        YzjSyncTaskActionTest.directory("users2");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_yzj_synctask");
        ListView list = (ListView) Host.open(parameter);
        list.itemClick("toolbarap", "btn_sync");
        list.answerConfirm(MessageBoxResult.Yes);
        // Each entry ends with status 1 because the stored config still has autoSync on: Ann gains
        // a part-time job, a new phone and a picture, Bob loses his part-time job and changes main
        // job, Cat is disabled and Dan is added.
        assertEquals(List.of("Ann:1:add:part_job", "Ann:1:edit:phone", "Ann:1:edit:picturefield", "Bob:1:delete:part_job", "Bob:1:edit:main_job",
            "Cat:1:disable:enable", "Dan:1:add:"), YzjSyncTaskActionTest.reports("user"));
        // Cat's disable shows as enable false on both of her job rows, and Bob's main job is now
        // in East.
        assertEquals(List.of("A1 Ann 112 true: Lead@East*", "A1 Ann 112 true: Coach@Sales+", "B1 Bob 222 true: Engineer@East",
            "C1 Cat 333 false: QA@QA", "C1 Cat 333 false: Advisor@RD+", "D1 Dan 444 true: Seller@Sales"), users());
        String picture = QueryServiceHelper.queryOne("bos_user", "headsculpture", new QFilter[] {new QFilter("number", "=", "A1")})
                .getString("headsculpture");
        // The headsculpture value is a key that the attachment file service resolves to a file
        // whose text must be JPEG2.
        assertEquals("JPEG2", Files.readString(FileServiceFactory.getAttachmentFileService().file(picture)));
        // A successful sync from the list posts no notification.
        assertTrue(list.getNotifications().isEmpty());
    }

    @Test
    void aUserDisabledHereButEnabledThereIsReportedForEnabling() {
        // Cat is disabled locally while the directory still has her enabled.
        DynamicObject cat = BusinessDataServiceHelper.loadSingle("bos_user", "id,enable", new QFilter[] {new QFilter("number", "=", "C1")});
        cat.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {cat});
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setAutoSync(false);
        assertEquals("", YzjSyncTaskAction.start(config));
        // With autoSync off, the only user entry is an enable for Cat with status 0.
        assertEquals(List.of("Cat:0:enable:enable"), YzjSyncTaskActionTest.reports("user"));
    }

    /** The latest task's user reports of the named user, then its rows of users() (number: initial + "1"). */
    private static List<String> reportsAndUsers(String name) {
        // Report strings and users() rows are joined and kept when they start with the name or
        // with its initial plus "1 ", the number users() prints first, for example "D1 " for Dan.
        List<String> lines = new ArrayList<>(YzjSyncTaskActionTest.reports("user"));
        lines.addAll(users());
        return lines.stream().filter(line -> line.startsWith(name) || line.startsWith(name.charAt(0) + "1 ")).collect(Collectors.toList());
    }

    @Test
    void aLocalUserWithoutOpenIdIsMatchedByPhoneAndLinked() {
        // Dan is created locally with a number and a phone but no openId, while users2 has Dan in
        // the directory.
        DynamicObject dan = BusinessDataServiceHelper.newDynamicObject("bos_user");
        dan.set("number", "D1");
        dan.set("name", "Dan");
        dan.set("phone", "444");
        dan.set("usertype", "1");
        assertTrue(OperationServiceHelper.executeOperate("save", "bos_user", new DynamicObject[] {dan}, OperateOption.create()).isSuccess());
        YzjSyncTaskActionTest.directory("users2");
        YzjConfig check = YzjConfigServiceHelper.getConfig();
        check.setAutoSync(false);
        // With start model 2 and autoSync off, the task reports an edit of Dan's useropenid,
        // matching the local Dan instead of adding a new user.
        check.setStartModel(2);
        assertEquals("", YzjSyncTaskAction.start(check));
        assertEquals(List.of("Dan:0:edit:useropenid"), YzjSyncTaskActionTest.reports("user"));
        // A task with the stored config then applies the link: Dan gets his uid, openId and main
        // job and still appears only once in users().
        assertEquals("", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
        assertEquals(List.of("Dan:1:add:main_job", "Dan:1:edit:fuid", "Dan:1:edit:useropenid", "D1 Dan 444 true: Seller@Sales"), reportsAndUsers("Dan"));
    }

    @Test
    void eachOfTwoPartTimeJobsInOneDepartmentIsComparedOnItsOwn() {
        // partjobs gives Cat a second part-time job in RD, Mentor, beside Advisor.
        YzjSyncTaskActionTest.directory("partjobs");
        assertEquals("", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
        // Only one add is reported, so Mentor is compared on its own and Advisor is left alone
        // although both are in RD.
        assertEquals(List.of("Cat:1:add:part_job", "C1 Cat 333 true: QA@QA", "C1 Cat 333 true: Mentor@RD+", "C1 Cat 333 true: Advisor@RD+"),
            reportsAndUsers("Cat"));
        DynamicObject cat = BusinessDataServiceHelper.loadSingle("bos_user", "id,entryentity.position", new QFilter[] {new QFilter("number", "=", "C1")});
        // One local job entry is renamed to a title the directory does not have.
        cat.getDynamicObjectCollection("entryentity").get(2).set("position", "Coach");
        SaveServiceHelper.save(new DynamicObject[] {cat});
        assertEquals("", YzjSyncTaskAction.start(YzjConfigServiceHelper.getConfig()));
        // The next task deletes the renamed job and adds one back, which restores both Mentor and
        // Advisor.
        assertEquals(List.of("Cat:1:add:part_job", "Cat:1:delete:part_job", "C1 Cat 333 true: QA@QA", "C1 Cat 333 true: Mentor@RD+",
            "C1 Cat 333 true: Advisor@RD+"), reportsAndUsers("Cat"));
    }

    @Test
    void theOpenIdCheckReportsOnlyUsersWithoutALocalOne() {
        // With start model 2 and autoSync off, only Dan lacks a local match, so he alone is
        // reported, as an add, and no org reports are written.
        YzjSyncTaskActionTest.directory("users2");
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setAutoSync(false);
        config.setStartModel(2);
        assertEquals("", YzjSyncTaskAction.start(config));
        assertEquals(List.of("Dan:0:add:"), YzjSyncTaskActionTest.reports("user"));
        assertEquals(List.of(), YzjSyncTaskActionTest.reports("org"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theFetchersSplitExtraJobTitlesIntoPartTimeJobsAndCollectSuppliers() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        // getBizData returns lists keyed by table name; yzj_userpartjob holds one map per extra
        // job title, with openId and jobTitle.
        Map<String, Object> users = new GetYzjUserDataImpl(config).getBizData();
        List<Map<String, Object>> partJobs = (List<Map<String, Object>>) users.get("yzj_userpartjob");
        // Only Bob's Tester and Cat's Advisor are extra titles, while yzj_user keeps one entry for
        // each of the three users.
        assertEquals(List.of("u-bob:Tester", "u-cat:Advisor"), partJobs.stream().map(job -> job.get("openId") + ":" + job.get("jobTitle"))
                .collect(Collectors.toList()));
        assertEquals(3, ((List<?>) users.get("yzj_user")).size());
        // The supplier fetcher fills yzj_supplier, yzj_supplier_charge and yzj_supplier_contact
        // with one row each from directory.json.
        Map<String, Object> suppliers = new GetYzjSupplierDataImpl(config).getBizData();
        assertEquals(List.of(1, 1, 1), List.of(((List<?>) suppliers.get("yzj_supplier")).size(),
            ((List<?>) suppliers.get("yzj_supplier_charge")).size(), ((List<?>) suppliers.get("yzj_supplier_contact")).size()));
    }
}
