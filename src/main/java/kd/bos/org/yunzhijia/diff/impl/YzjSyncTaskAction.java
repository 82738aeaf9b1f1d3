/*
 * Runs one sync task with the remote directory. It takes the running flag (refused while another
 * task runs), checks the configuration, records the task as the latest, fetches the directory's
 * departments and backs them up ("cloud-hub") with the local admin-view structure ("before"), and
 * compares the two by the org compare rules into reports (departments left for manual handling
 * aside): a department without a local org is an
 * add, a linked local org gone from the directory a freeze, a frozen one present again an
 * unfreeze, a changed parent a move, and each other differing rule an edit (the root's name as
 * "rootName"). The directory's users are fetched with their positions, backed up with the local
 * users and compared the same way. With autoSync the org reports are applied, then the user ones.
 * The task keeps the count of reports left pending; the progress ends finished or failed and the
 * flag is cleared. The open-id check (start model 2) compares the users' open ids alone.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.yunzhijia.diff.impl.org.GetYzjOrgDataImpl;
import kd.bos.org.yunzhijia.diff.impl.org.OrgSyncBackup;
import kd.bos.org.yunzhijia.diff.impl.org.OrgSyncOperation;
import kd.bos.org.yunzhijia.diff.impl.user.GetYzjUserDataImpl;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncBackup;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncOperation;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncUtils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.DifferenceType;
import kd.bos.org.yunzhijia.model.OrgCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.model.YzjConfig;

public class YzjSyncTaskAction {

    private static final Log log = LogFactory.getLog(YzjSyncTaskAction.class);

    private static final String ORG_FIELDS = "yzjorgid,fullname,sortnumber,isfreeze,level,org.org erporg,org.name name";

    /**
     * Runs a task with the configuration; "" when it ran, else the reason it did not.
     */
    @SuppressWarnings("unchecked")
    public static String start(YzjConfig yzjConfig) {
        String resultMsg = YzjSyncImplUtils.checkTaskRunning();
        if (StringUtils.isNotBlank(resultMsg)) {
            return resultMsg;
        }
        try {
            yzjConfig = YzjSyncImplUtils.checkFromCloudHub(yzjConfig);
            long taskId = createTask();
            if (yzjConfig.getStartModel() != 2) {
                YzjSyncCache.updateTaskProgress(ResManager.getKDString("YzjSyncTaskAction_0", "bos-org-formplugin"));
                Map<String, Object> orgData = new GetYzjOrgDataImpl(yzjConfig).getBizData();
                if (!Boolean.TRUE.equals(orgData.get("success"))) {
                    throw new KDBizException(String.valueOf(orgData.get("msg")));
                }
                OrgSyncBackup.saveYzjData(taskId, (String) orgData.get("rootName"),
                        (TreeMap<Integer, Map<String, Map<String, Object>>>) orgData.get("levelMap"), (List<String>) orgData.get("parentList"));
                OrgSyncBackup.saveErpDataByFilter(taskId, "before", null);
                YzjSyncCache.updateTaskProgress(ResManager.getKDString("YzjSyncTaskAction_1", "bos-org-formplugin"));
                compareOrg(taskId);
            }
            YzjSyncCache.updateTaskProgress(ResManager.getKDString("YzjSyncTaskAction_2", "bos-org-formplugin"));
            Map<String, Object> userData = new GetYzjUserDataImpl(yzjConfig).getBizData();
            if (Boolean.FALSE.equals(userData.get("success"))) {
                throw new KDBizException(String.valueOf(userData.get("msg")));
            }
            addUserPositions(userData);
            UserSyncBackup.saveYzjData(taskId, userData, yzjConfig);
            UserSyncBackup.saveErpDataByFilter(taskId, "before", null);
            compareUser(taskId, yzjConfig.getStartModel() == 2);
            if (yzjConfig.isAutoSync()) {
                SyncContextParam contextParam = new SyncContextParam(taskId, yzjConfig);
                new OrgSyncOperation(contextParam).sync();
                new UserSyncOperation(contextParam).sync();
            }
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "bos_yzj_synctask");
            task.set("unsynccount", QueryServiceHelper.query("bos_yzj_syncreport", "id",
                    new QFilter[] {new QFilter("task", "=", taskId), new QFilter("status", "=", "0")}).size());
            SaveServiceHelper.save(new DynamicObject[] {task});
            YzjSyncCache.finishTaskProgress();
            return "";
        } catch (Exception e) {
            log.info("云之家同步任务失败：" + e.getMessage(), e);
            YzjSyncCache.updateTaskFailProgress(e.getMessage());
            return e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            YzjSyncCache.removeTaskStatus();
        }
    }

    /** A new task row, the latest; earlier ones no longer are. */
    private static long createTask() {
        DynamicObject[] latest = BusinessDataServiceHelper.load("bos_yzj_synctask", "id,islatest",
                new QFilter[] {new QFilter("islatest", "=", Boolean.TRUE)});
        for (DynamicObject task : latest) {
            task.set("islatest", Boolean.FALSE);
        }
        SaveServiceHelper.save(latest);
        Date now = new Date();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bos_yzj_synctask");
        task.set("name", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        task.set("islatest", Boolean.TRUE);
        task.set("unsynccount", 0);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", now);
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task.getLong("id");
    }

    /** Compares the task's directory backup with its local one and stores the differences as reports. */
    private static void compareOrg(long taskId) {
        QFilter taskFilter = new QFilter("org.task", "=", taskId);
        Map<Long, DynamicObject> localMap = new HashMap<>();
        Map<Long, String> localParentMap = new HashMap<>();
        for (DynamicObject local : QueryServiceHelper.query("bos_yzj_orgstructure", ORG_FIELDS + ",parent.fyzjorgid yzjparentorgid",
                new QFilter[] {taskFilter, new QFilter("org.backuptype", "=", "before")})) {
            localMap.put(local.getLong("erporg"), local);
            localParentMap.put(local.getLong("erporg"), local.getString("yzjparentorgid"));
        }
        // Departments already reported for manual handling (their parent is missing) are left to the user.
        Set<String> manualIds = new HashSet<>();
        for (DynamicObject manual : QueryServiceHelper.query("bos_yzj_syncreport", "yzjdataid",
                new QFilter[] {new QFilter("task", "=", taskId), new QFilter("status", "=", "3")})) {
            manualIds.add(manual.getString("yzjdataid"));
        }
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        List<CompareRule> rules = OrgCompareRuleSingleton.getInstance().getRules();
        List<SyncReport> reports = new ArrayList<>();
        Set<Long> presentIds = new HashSet<>();
        for (DynamicObject remote : QueryServiceHelper.query("bos_yzj_orgstructure", ORG_FIELDS + ",yzjparentorgid",
                new QFilter[] {taskFilter, new QFilter("org.backuptype", "=", "cloud-hub")})) {
            if (manualIds.contains(remote.getString("yzjorgid"))) {
                continue;
            }
            long erpId = remote.getLong("erporg");
            DynamicObject local = localMap.get(erpId);
            SyncReport report = report(taskId, remote.getString("name"), remote.getString("yzjorgid"), null);
            if (local == null) {
                report.getEntryList().add(entry("add", "", remote.getString("name"), null));
                reports.add(report);
                continue;
            }
            presentIds.add(erpId);
            report.setErpDataId(String.valueOf(erpId));
            if (local.getBoolean("isfreeze")) {
                report.getEntryList().add(entry("unfreeze", "isfreeze", "false", "true"));
            }
            for (CompareRule rule : rules) {
                String property = rule.getDestFld();
                String remoteValue = value(remote, property);
                String localValue = "yzjparentorgid".equals(property) ? localParentMap.get(erpId) : value(local, property);
                if (Objects.equals(StringUtils.isBlank(remoteValue) ? "" : remoteValue, StringUtils.isBlank(localValue) ? "" : localValue)) {
                    continue;
                }
                if ("yzjparentorgid".equals(property)) {
                    report.getEntryList().add(entry("move", property, remoteValue, localValue));
                } else {
                    boolean isRootName = "name".equals(property) && erpId == rootOrgId;
                    report.getEntryList().add(entry("edit", isRootName ? "rootName" : property, remoteValue, localValue));
                }
            }
            if (!report.getEntryList().isEmpty()) {
                reports.add(report);
            }
        }
        for (Map.Entry<Long, DynamicObject> entry : localMap.entrySet()) {
            DynamicObject local = entry.getValue();
            if (presentIds.contains(entry.getKey()) || StringUtils.isBlank(local.getString("yzjorgid")) || local.getBoolean("isfreeze")) {
                continue;
            }
            SyncReport report = report(taskId, local.getString("name"), local.getString("yzjorgid"), String.valueOf(entry.getKey()));
            report.getEntryList().add(entry("freeze", "isfreeze", null, "false"));
            reports.add(report);
        }
        YzjSyncReport.add(reports);
    }

    private static String value(DynamicObject row, String property) {
        Object value = row.get(property);
        return value == null ? null : value.toString();
    }

    private static SyncReport report(long taskId, String name, String yzjDataId, String erpDataId) {
        SyncReport report = new SyncReport();
        report.setTaskId(taskId);
        report.setStatus(0);
        report.setDataType(DifferenceType.ORG.getKey());
        report.setSyncObject(name);
        report.setYzjDataId(yzjDataId);
        report.setErpDataId(erpDataId);
        return report;
    }

    private static SyncReportEntry entry(String operation, String property, String yzjValue, String erpValue) {
        SyncReportEntry entry = new SyncReportEntry();
        entry.setOperation(operation);
        entry.setProperty(property);
        entry.setYzjValue(yzjValue);
        entry.setErpValue(erpValue);
        return entry;
    }

    /**
     * Lists each remote user's positions under the job keys: the main one from its department
     * (orgId) and job title, the part-time ones from the part-time records; a position is headed
     * when a charge record names the user and department, or the user's orgUserType is "1".
     */
    @SuppressWarnings("unchecked")
    private static void addUserPositions(Map<String, Object> userData) {
        Set<String> charges = new HashSet<>();
        for (Map<String, Object> charge : (List<Map<String, Object>>) userData.getOrDefault("yzj_orgadmin", new ArrayList<>())) {
            charges.add(charge.get("openId") + "|" + charge.get("orgId"));
        }
        Map<String, List<UserDeptPos>> partJobMap = new HashMap<>();
        for (Map<String, Object> partJob : (List<Map<String, Object>>) userData.getOrDefault("yzj_userpartjob", new ArrayList<>())) {
            String openId = String.valueOf(partJob.get("openId"));
            String orgId = String.valueOf(partJob.get("orgId"));
            partJobMap.computeIfAbsent(openId, k -> new ArrayList<>())
                    .add(new UserDeptPos(orgId, (String) partJob.get("jobTitle"), charges.contains(openId + "|" + orgId), true));
        }
        for (Map<String, Object> user : (List<Map<String, Object>>) userData.getOrDefault("yzj_user", new ArrayList<>())) {
            String openId = String.valueOf(user.get("openId"));
            List<UserDeptPos> mainJobs = new ArrayList<>(1);
            if (StringUtils.isNotBlank(user.get("orgId"))) {
                String orgId = user.get("orgId").toString();
                boolean inCharge = charges.contains(openId + "|" + orgId) || "1".equals(String.valueOf(user.get("orgUserType")));
                mainJobs.add(new UserDeptPos(orgId, (String) user.get("jobTitle"), inCharge, false));
            }
            user.put(UserJobPropertyEnum.MAIN_JOB.getKey(), mainJobs);
            user.put(UserJobPropertyEnum.PART_JOB.getKey(), partJobMap.getOrDefault(openId, new ArrayList<>()));
        }
    }

    /**
     * Compares the task's remote user backup with its local one (users by open id, else a local user
     * without one by phone, then email) and stores the differences as reports: a remote user
     * without a local one is an add, each differing compare rule field an edit, a changed enable
     * state an enable or disable, a local user gone from the directory a disable, and the
     * positions by job key (the main job, the part-time jobs by department and title) an add,
     * delete or edit. The open-id check compares the open ids alone.
     */
    private static void compareUser(long taskId, boolean openIdOnly) {
        Map<String, DynamicObject> localMap = new HashMap<>();
        Map<String, DynamicObject> phoneOrEmailMap = new HashMap<>();
        for (DynamicObject local : userBackup(taskId, "before")) {
            if (StringUtils.isNotBlank(local.getString("useropenid"))) {
                localMap.put(local.getString("useropenid"), local);
            } else {
                for (String key : new String[] {local.getString("phone"), local.getString("email")}) {
                    if (StringUtils.isNotBlank(key)) {
                        phoneOrEmailMap.put(key, local);
                    }
                }
            }
        }
        List<CompareRule> rules = UserCompareRuleSingleton.getInstance().getRules();
        List<SyncReport> reports = new ArrayList<>();
        Set<String> present = new HashSet<>();
        for (DynamicObject remote : userBackup(taskId, "cloud-hub")) {
            String openId = remote.getString("useropenid");
            present.add(openId);
            DynamicObject local = localMap.get(openId);
            if (local == null) {
                local = phoneOrEmailMap.getOrDefault(remote.getString("phone"), phoneOrEmailMap.get(remote.getString("email")));
            }
            SyncReport report = userReport(taskId, remote, local);
            if (local == null) {
                report.getEntryList().add(entry("add", "", remote.getString("name"), null));
            } else if (openIdOnly && !openId.equals(local.getString("useropenid"))) {
                report.getEntryList().add(entry("edit", "useropenid", openId, local.getString("useropenid")));
            } else if (!openIdOnly) {
                for (CompareRule rule : rules) {
                    String remoteValue = UserSyncUtils.getDiffProShowValue(rule.getDestFld(), remote.get(rule.getDestFld()));
                    String localValue = UserSyncUtils.getDiffProShowValue(rule.getDestFld(), local.get(rule.getDestFld()));
                    if (!remoteValue.equals(localValue)) {
                        report.getEntryList().add(entry("edit", rule.getDestFld(), remoteValue, localValue));
                    }
                }
                if (remote.getBoolean("enable") != local.getBoolean("enable")) {
                    report.getEntryList().add(entry(remote.getBoolean("enable") ? "enable" : "disable", "enable", null, null));
                }
                comparePositions(report, positions(remote), positions(local));
            }
            if (!report.getEntryList().isEmpty()) {
                reports.add(report);
            }
        }
        for (DynamicObject local : localMap.values()) {
            if (!present.contains(local.getString("useropenid")) && local.getBoolean("enable")) {
                SyncReport report = userReport(taskId, local, local);
                report.getEntryList().add(entry("disable", "enable", null, null));
                reports.add(report);
            }
        }
        YzjSyncReport.add(reports);
    }

    private static DynamicObject[] userBackup(long taskId, String backupType) {
        return BusinessDataServiceHelper.load("bos_yzj_user", "*",
                new QFilter[] {new QFilter("task", "=", taskId), new QFilter("backuptype", "=", backupType)});
    }

    private static SyncReport userReport(long taskId, DynamicObject user, DynamicObject local) {
        SyncReport report = report(taskId, user.getString("name"), user.getString("useropenid"), null);
        report.setDataType(DifferenceType.USER.getKey());
        if (local != null) {
            report.setErpDataId(String.valueOf(local.getLong("user_id")));
        }
        return report;
    }

    /**
     * A user's positions by job key (and, for part-time jobs, the department's remote id and the
     * title): what is compared (the department's remote id, title, "*" when headed) and what is
     * shown ("department\\title").
     */
    private static Map<String, String[]> positions(DynamicObject user) {
        Map<String, String[]> positions = new TreeMap<>();
        for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
            DynamicObject dpt = position.getDynamicObject("dpt");
            if (dpt == null) {
                continue;
            }
            boolean partJob = position.getBoolean("ispartjob");
            String key = (partJob ? UserJobPropertyEnum.PART_JOB : UserJobPropertyEnum.MAIN_JOB).getKey();
            String compared = dpt.getString("fyzjorgid") + "|" + position.getString("position") + (position.getBoolean("isincharge") ? "*" : "");
            positions.put(key + "|" + (partJob ? dpt.getString("fyzjorgid") + "|" + position.getString("position") : ""),
                    new String[] {compared, dpt.getString("name") + "\\" + position.getString("position")});
        }
        return positions;
    }

    private static void comparePositions(SyncReport report, Map<String, String[]> remote, Map<String, String[]> local) {
        Set<String> keys = new TreeSet<>(remote.keySet());
        keys.addAll(local.keySet());
        for (String key : keys) {
            String[] remoteValue = remote.get(key);
            String[] localValue = local.get(key);
            if (remoteValue != null && localValue != null && remoteValue[0].equals(localValue[0])) {
                continue;
            }
            String operation = localValue == null ? "add" : remoteValue == null ? "delete" : "edit";
            report.getEntryList().add(entry(operation, key.substring(0, key.indexOf('|')), remoteValue == null ? null : remoteValue[1],
                    localValue == null ? null : localValue[1]));
        }
    }
}
