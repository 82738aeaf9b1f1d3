/*
 * Reads the pending user rows of one sync task's report and applies their differences to bos_user
 * records, taking the source data from the bos_yzj_user rows backed up for the same task with
 * backuptype "cloud-hub". sync() collects the pending report ids and syncByReportId splits them
 * into chunks. For each chunk, batchSyncByReportId sorts every report entry into work lists, saves
 * the reports, then runs add, disable, enable, update and saveUserIcon in that fixed order. Errors
 * from those steps are written back into report entry descriptions by updateReportStatus or
 * updateEnableError. The yzjOrgIds set and the orgIdMap map are instance state shared by add and
 * update: collectors fill the set, getOrgIdMap resolves it into the map and then empties it.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.PictureFileItem;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * User Sync
 */
public class UserSyncOperation {
    private static final Log log = LogFactory.getLog(UserSyncOperation.class);

    /**
     * Every report, backup-row and status query in this class filters on this task id.
     */
    private final long taskId;
    /**
     * Remote org ids waiting to be resolved. add and getYzjUserMap fill it, and getOrgIdMap drains
     * it whenever it is non-empty.
     */
    private final Set<String> yzjOrgIds;
    /**
     * Local org objects keyed by fyzjorgid. Entries accumulate across batches for the life of this
     * instance and are never removed, so later batches reuse earlier lookups.
     */
    private final Map<String, DynamicObject> orgIdMap;
    /**
     * Replaced through checkFromCloudHub at the start of sync and syncByReportId. Its ignore lists
     * decide which operations and properties are skipped and described instead of applied.
     */
    private YzjConfig yzjConfig;

    /**
     * A picture URL is uploaded as an avatar only when it contains this path.
     */
    private static final String PHOTO_URI = "/space/c/photo/load";

    /**
     * Captures the task id and config from the context. Both org caches start empty.
     */
    public UserSyncOperation(SyncContextParam contextParam) {
        this.taskId = contextParam.getTaskId();
        yzjOrgIds = new HashSet<>();
        orgIdMap = new HashMap<>();
        this.yzjConfig = contextParam.getYzjConfig();
    }

    /**
     * Collects the ids of this task's user report rows whose status is still "0" and hands them to
     * syncByReportId. The DataSet is closed by try-with-resources before any syncing starts.
     */
    public boolean sync() {
        this.yzjConfig = YzjSyncImplUtils.checkFromCloudHub(this.yzjConfig);
        List<Long> reportIds = new ArrayList<>(1000);
        QFilter taskFilter = new QFilter("task", "=", this.taskId);
        QFilter typeFilter = new QFilter("datatype", "=", "user");
        QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
        QFilter[] filters = new QFilter[] {taskFilter, typeFilter, statusFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserSyncOperation.sync", "bos_yzj_syncreport", "id", filters, "")) {
            for (Row row : dataSet) {
                reportIds.add(row.getLong("id"));
            }
        }
        return syncByReportId(reportIds);
    }

    /**
     * A null or empty id list is a no-op that still returns true.
     */
    public boolean syncByReportId(List<Long> reportIds) {
        if (Utils.isListEmpty(reportIds)) {
            log.debug("无同步数据");
            return true;
        }
        // The config is refreshed here as well, because this public method can be called directly
        // without going through sync().
        this.yzjConfig = YzjSyncImplUtils.checkFromCloudHub(this.yzjConfig);
        // 设置同步进度阶段。准备同步人员
        YzjSyncCache.updateTaskProgress(ResManager.getKDString("UserSyncOperation_0", "bos-org-formplugin", new Object[0]));
        //批量同步
        BaseBatchHandler.handle(reportIds, 500, list -> {
            // Called once per chunk of at most 500 ids; for example, 1,200 ids give chunks of 500,
            // 500 and 200. This method returns true whatever the chunk results were.
            return batchSyncByReportId(list);
        });
        return true;
    }

    /**
     * Reloads the reports (still filtered on task, type and status "0") and routes each entry into
     * work lists. An entry that is skipped gets an explanatory description instead. Every report
     * is stamped and saved, and the side-effect steps then run in order.
     */
    private boolean batchSyncByReportId(List<Long> reportIds) {
        DynamicObject[] reportArr = getReportArr(reportIds);
        if (reportArr == null || reportArr.length == 0) {
            log.debug("无同步数据");
            return true;
        }
        int count = reportArr.length;
        // The work lists are keyed by openId: addList holds users to create, updateList users to
        // re-save, postList users whose jobs are rebuilt and updateIconList users whose avatar is
        // re-uploaded.
        List<String> addList = new ArrayList<>(count);
        // Maps local user id to report entry id, so that updateEnableError can mark the exact
        // entry that failed. A second entry for the same user overwrites the first.
        Map<Long, Long> disableEntryMap = new HashMap<>(count);
        Map<Long, Long> enableEntryMap = new HashMap<>(count);
        List<String> updateList = new ArrayList<>(count);
        // Holds property names, not users, and is shared by the whole batch: update copies every
        // listed property onto every user it updates in this call.
        List<String> updateProNameList = new ArrayList<>(count);
        List<String> updateIconList = new ArrayList<>(count);
        List<String> postList = new ArrayList<>(count);
        List<Long> userIds = new ArrayList<>(count);
        List<String> userIgnoreOperations = this.yzjConfig.getUserIgnoreOperations();
        List<String> userIgnoreProperties = this.yzjConfig.getUserIgnoreProperties();
        // The main-job and part-job ignore flags are read once. They gate job adds and deletes,
        // and also edits to job sub-properties further down.
        boolean ignoreMainJob = userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey());
        boolean ignorePartJob = userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey());
        // The same modifier and timestamp are stamped on every report in this batch.
        long exeUserId = RequestContext.get().getCurrUserId();
        Date exeTime = new Date();
        for (DynamicObject report : reportArr) {
            DynamicObjectCollection entryentityCol = report.getDynamicObjectCollection("entryentity");
            if (entryentityCol == null) {
                continue;
            }
            String openId = report.getString("yzjdataid");
            // Stays 0 when erpdataid is blank. Long.parseLong throws on a non-numeric value, and
            // the exception leaves the batch before anything is saved.
            long userId = 0;
            String erpDataId = report.getString("erpdataid");
            if (StringUtils.isNotBlank(erpDataId)) {
                userId = Long.parseLong(erpDataId);
                userIds.add(userId);
            }
            // isProDiff records that some entry reached the edit path; doSync records that
            // anything was queued, and it decides the report status.
            boolean isProDiff = false;
            boolean doSync = false;
            for (DynamicObject entryObj : entryentityCol) {
                String operation = entryObj.getString("operation");
                String property = entryObj.getString("property");
                // A string switch on a null operation throws NullPointerException. Every case
                // except "edit" and unknown values ends in continue.
                switch (operation) {
                    case "add":
                        // An add on a property that is neither job key means the whole user is
                        // new. An add on a job key means a new position for a user that already
                        // exists.
                        boolean isMainJob = UserJobPropertyEnum.MAIN_JOB.getKey().equals(property);
                       boolean isPartJob =  UserJobPropertyEnum.PART_JOB.getKey().equals(property);
                        if (!isMainJob && !isPartJob) {
                            // 新增人员
                            if (userIgnoreOperations.contains("add")) {
                                // With "add" ignored, the entry only receives a description and
                                // nothing is queued.
                                entryObj.set("description", UserMessage.getMessage("M00039"));
                                continue;
                            }
                            addList.add(openId);
                            doSync = true;
                            continue;
                        }
                        // 新增岗位
                        if (isMainJob && userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey())) {
                            entryObj.set("description", UserMessage.getMessage("M00044"));
                            continue;
                        }
                        if (isPartJob && userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey())) {
                            entryObj.set("description", UserMessage.getMessage("M00045"));
                            continue;
                        }
                        // A new position queues both a position rebuild and a user update, because
                        // update only processes openIds that are in updateList.
                        postList.add(openId);
                        updateList.add(openId);
                        doSync = true;
                        continue;
                    // "edit", like any unrecognised operation via default, drops out of the switch
                    // into the shared edit handling below.
                    case "edit":
                        break;
                    case "delete":
                        // Delete entries matter only for job keys; deletions of other properties
                        // are skipped without a description.
                        if (!UserJobPropertyEnum.MAIN_JOB.getKey().equals(property)
                                && !UserJobPropertyEnum.PART_JOB.getKey().equals(property)) {
                            continue;
                        }
                        if (ignoreMainJob && UserJobPropertyEnum.MAIN_JOB.getKey().equals(property)) {
                            entryObj.set("description", UserMessage.getMessage("M00044"));
                            continue;
                        }
                        if (ignorePartJob && UserJobPropertyEnum.PART_JOB.getKey().equals(property)) {
                            entryObj.set("description", UserMessage.getMessage("M00045"));
                            continue;
                        }
                        // A removed position is handled by rebuilding all of the user's jobs, so
                        // it queues the same two lists as an added position.
                        postList.add(openId);
                        updateList.add(openId);
                        doSync = true;
                        continue;
                    case "disable":
                        if (userIgnoreOperations.contains("disable")) {
                            entryObj.set("description", UserMessage.getMessage("M00041"));
                            continue;
                        }
                        // The user is queued by local id, and the entry id is kept so a failure
                        // can be written back to that entry.
                        disableEntryMap.put(userId, entryObj.getLong("id"));
                        doSync = true;
                        continue;
                    case "enable":
                        if (userIgnoreOperations.contains("enable")) {
                            entryObj.set("description", UserMessage.getMessage("M00042"));
                            continue;
                        }
                        enableEntryMap.put(userId, entryObj.getLong("id"));
                        doSync = true;
                        continue;
                    default:
                        break;
                }
                // Reached only for "edit" and unrecognised operations. An ignored edit operation,
                // or an ignored property, gets a description and is not queued.
                if (userIgnoreOperations.contains("edit")) {
                    entryObj.set("description", UserMessage.getMessage("M00040"));
                    continue;
                }
                if (userIgnoreProperties.contains(property)) {
                    entryObj.set("description", UserMessage.getMessage("M00043"));
                    continue;
                }
                boolean isUpdatePosition = false;
                // A property equal to any UserJobPropertyEnum key triggers a position rebuild
                // instead of a field copy. Its main_ or part_ prefix decides which ignore flag
                // applies.
                for (UserJobPropertyEnum jobPro : UserJobPropertyEnum.values()) {
                    if (!jobPro.getKey().equals(property)) {
                        continue;
                    }
                    isUpdatePosition = true;
                    if ((ignoreMainJob && property.startsWith("main_")) || (ignorePartJob && property.startsWith("part_"))) {
                        entryObj.set("description", UserMessage.getMessage("M00043"));
                    } else {
                        postList.add(openId);
                        doSync = true;
                    }
                    break;
                }
                // Any other property name is queued for a direct field copy in update.
                if (!isUpdatePosition) {
                    updateProNameList.add(property);
                    doSync = true;
                }
                // picturefield is copied as a field and also queued for an avatar upload.
                if ("picturefield".equals(property)) {
                    updateIconList.add(openId);
                }
                // Set even when a job edit was ignored above, so the openId still enters
                // updateList.
                isProDiff = true;
            }
            if (isProDiff) {
                updateList.add(openId);
            }
            // A report becomes status 1 when anything was queued and 4 when every entry was
            // skipped. The descriptions set above are saved along with it.
            if (doSync) {
                report.set("status", 1);
            } else {
                report.set("status", 4);
            }
            report.set("modifier", exeUserId);
            report.set("modifytime", exeTime);
        }
        try {
            // The reports are saved before the side effects run, so statuses and skip descriptions
            // are stored even if a later step throws. Disable runs before enable, and both run
            // before update and the avatar step.
            SaveServiceHelper.save(reportArr);
            // 新增数据
            add(addList);
            // 禁用人员
            enable(disableEntryMap, false);
            // 启用人员
            enable(enableEntryMap, true);
            // 更新数据显示字段
            update(updateList, updateProNameList, postList);
            // 更新用户头像
            saveUserIcon(updateIconList);
            // The bos_user cache is cleared after all writes so that later cache reads see the
            // synced data.
            CacheManager.removeCache("bos_user");
            // Saves an "after" backup of the existing users named by erpdataid. Users created or
            // saved through an operation are also backed up inside parseOperationResult.
            UserSyncBackup.saveErpDataById(this.taskId, "after", userIds);
        } catch (Exception e) {
            // Any failure is logged and rethrown as a business exception carrying the original
            // message. This ends the chunk; reports already saved stay saved.
            log.info("同步云之家人员信息到苍穹发生异常：" + e.getMessage(), e);
            throw new KDBizException(BaseMessage.getMessage("M00061", new Object[] {e.getMessage()}));
        }
        return true;
    }

    /**
     * Loads full reports with their entries. The task, type and status filters are applied again,
     * so ids from another task or rows already processed are dropped. Returns null for an empty id
     * list.
     */
    private DynamicObject[] getReportArr(List<Long> reportIds) {
        if (Utils.isListEmpty(reportIds)) {
            return null;
        }
        String selectFields = "id,yzjdataid,erpdataid,yzjvalue,erpvalue,status,modifier,modifytime,"
            + "entryentity.operation,entryentity.property,entryentity.description";
        QFilter idFilter = new QFilter("id", "in", reportIds);
        QFilter taskFilter = new QFilter("task", "=", this.taskId);
        QFilter typeFilter = new QFilter("datatype", "=", "user");
        QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
        QFilter[] filters = new QFilter[] {idFilter, taskFilter, typeFilter, statusFilter};
        return BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields, filters);
    }

    /**
     * 新增人员
     *
     * @param openIds 云之家用户Open ID集合
     */
    private boolean add(List<String> openIds) {
        // Creates new bos_user records from the backup rows of the given openIds. The return value
        // is not used by batchSyncByReportId; errors reach the reports through errorOpenIdMsgMap
        // instead.
        log.debug("开始从云之家同步新增人员至金蝶云");
        if (Utils.isListEmpty(openIds)) {
            return true;
        }
        // 设置同步进度阶段。正在导入新增人员。
        YzjSyncCache.updateTaskProgress(ResManager.getKDString("UserSyncOperation_1", "bos-org-formplugin", new Object[0]));
        // A light query first reads ids and each posting's remote org id, so that all orgs can be
        // resolved in one getOrgIdMap call before the full rows are loaded.
        String selectFields = "id,entryentity.dpt.fyzjorgid yzjorgid";
        QFilter taskFilter = new QFilter("task", "=", this.taskId);
        QFilter idFilter = new QFilter("useropenid", "in", openIds);
        QFilter backTypeFilter = new QFilter("backuptype", "=", "cloud-hub");
        QFilter[] filters = new QFilter[] {taskFilter, idFilter, backTypeFilter};
        // 查询人员信息
        DynamicObjectCollection yzjUserCol = QueryServiceHelper.query("bos_yzj_user", selectFields, filters);
        // No backup rows for these openIds means nothing can be created, and false is returned.
        if (Utils.isListEmpty(yzjUserCol)) {
            log.info("查询云之家人员信息失败");
            return false;
        }
        int count = yzjUserCol.size();
        List<Long> idList = new ArrayList<>(count);
        for (DynamicObject yzjUser : yzjUserCol) {
            idList.add(yzjUser.getLong("id"));
            this.yzjOrgIds.add(yzjUser.getString("yzjorgid"));
        }
        // Resolves the collected org ids into orgIdMap and empties yzjOrgIds.
        getOrgIdMap();
        // 查询人员信息
        DynamicObject yzjUserType = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
        // A blank bos_yzj_user object supplies the entity type used to load the full rows, entries
        // included, by id.
        DynamicObject[] yzjUserArr = BusinessDataServiceHelper.load(idList.toArray(new Object[idList.size()]), yzjUserType.getDataEntityType());
        if (yzjUserArr == null || yzjUserArr.length == 0) {
            log.info("查询云之家人员信息失败");
            return false;
        }
        List<String> superiorOpenIds = new ArrayList<>(yzjUserArr.length); // 上级
        Map<Integer, Long> idMap = new HashMap<>(yzjUserArr.length);
        Map<String, DynamicObject> openIdYzjUserMap = new HashMap<>(yzjUserArr.length);
        // Pre-allocates one new bos_user id per loaded row and gathers every superior openId named
        // in any posting.
        getUserIdMap(yzjUserArr, idMap, openIdYzjUserMap, superiorOpenIds);
        DynamicObjectType superiorType = getSuperiorType();
        // Superiors that already exist locally, keyed by openId and loaded in the superior
        // property's type.
        Map<String, DynamicObject> superiorIdMap = getUserOpenIdMap(superiorOpenIds, superiorType);
        List<DynamicObject> userObjList = new ArrayList<>(yzjUserCol.size());
        Map<String, Map<String, String>> errorOpenIdMsgMap = new HashMap<>(yzjUserArr.length);
        // User types are loaded on the first row only and reused for all the rest.
        Map<Object, DynamicObject> userTypeMap = null;
        for (DynamicObject yzjUser : yzjUserArr) {
            String openId = yzjUser.getString("useropenid");
            DynamicObject erpUser = BusinessDataServiceHelper.newDynamicObject("bos_user");
            // Copies matching properties from the backup row. id and masterid are then both
            // overwritten with the pre-allocated id, so the two are always equal for a new user.
            DynamicObjectUtils.copy(yzjUser, erpUser);
            // idMap is keyed by the row object's hashCode, so the lookup relies on these being the
            // same instances that getUserIdMap saw.
            long id = idMap.get(yzjUser.hashCode());
            erpUser.set("id", id);
            erpUser.set("masterid", id);
            if (userTypeMap == null) {
                // 加载全部的类型
                userTypeMap = UserUtils.getAllUserType("1", true);
            }
            UserUtils.parseUserType(erpUser, userTypeMap);
            DynamicObjectCollection yzjUserPost = yzjUser.getDynamicObjectCollection("entryentity");
            boolean isPositionValid = true;
            if (Utils.isListNotEmpty(yzjUserPost)) {
                DynamicObjectCollection erpUserPost = erpUser.getDynamicObjectCollection("entryentity");
                // Entry rows brought over by the copy are cleared and rebuilt, so each row gets a
                // local org and a fresh seq starting at 1.
                if (Utils.isListNotEmpty(erpUserPost)) {
                    erpUserPost.clear();
                }
                DynamicObjectType entityType = erpUserPost.getDynamicObjectType();
                int seq = 1;
                for (DynamicObject yzjPost : yzjUserPost) {
                    DynamicObject userEntity = new DynamicObject(entityType);
                    userEntity.set("seq", Integer.valueOf(seq++));
                    DynamicObject yzjOrgObj = yzjPost.getDynamicObject("dpt");
                    // A posting without an org rejects the whole user: the error is recorded under
                    // its openId and the user is not saved.
                    if (yzjOrgObj == null) {
                        Map<String, String> errorInfo = new HashMap<>();
                        errorInfo.put("error", UserMessage.getMessage("M00048"));
                        errorOpenIdMsgMap.put(openId, errorInfo);
                        isPositionValid = false;
                        break;
                    }
                    String yzjOrgId = yzjOrgObj.getString("fyzjorgid");
                    DynamicObject orgObj = this.orgIdMap.get(yzjOrgId);
                    // The org has no local match. The error carries property "position" and the
                    // org name, so findErrorProperty can target the report entries whose yzjvalue
                    // begins with that name.
                    if (orgObj == null) {
                        Map<String, String> errorInfo = new HashMap<>();
                        errorInfo.put("property", "position");
                        errorInfo.put("orgName", yzjOrgObj.getString("name"));
                        errorInfo.put("error", UserMessage.getMessage("M00048"));
                        errorOpenIdMsgMap.put(openId, errorInfo);
                        isPositionValid = false;
                        break;
                    }
                    userEntity.set("dpt", orgObj);
                    userEntity.set("position", yzjPost.get("position"));
                    userEntity.set("isincharge", yzjPost.get("isincharge"));
                    userEntity.set("ispartjob", yzjPost.get("ispartjob"));
                    DynamicObject superiorObj = yzjPost.getDynamicObject("superior");
                    // Prefers a superior that already exists locally and falls back to a user
                    // being created in this same call.
                    userEntity.set("superior", getSuperiorObj(superiorType, superiorObj, superiorIdMap, openIdYzjUserMap, idMap));
                    erpUserPost.add(userEntity);
                }
            }
            // A user with any invalid posting is left out of the save, but its error is kept for
            // the report.
            if (isPositionValid) {
                userObjList.add(erpUser);
            }
        }
        // Saves the valid users, adds their save errors to the same map, and then writes every
        // collected error back to the reports.
        addOrUpdate(userObjList, errorOpenIdMsgMap);
        updateReportStatus(errorOpenIdMsgMap);
        return true;
    }

    /**
     * Reads the dynamic type of the superior base-data property on bos_user's entryentity.
     * Superior references are loaded and built in this shape so they fit that property.
     */
    private DynamicObjectType getSuperiorType() {
        MainEntityType userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        EntryProp entryProp = (EntryProp) userEntityType.getProperty("entryentity");
        BasedataProp superiorProp = (BasedataProp) entryProp.getItemType().getProperties().get("superior");
        return superiorProp.getDynamicComplexPropertyType();
    }

    /**
     * Resolves a remote superior to a local reference. An existing user from superiorIdMap is
     * tried first. Otherwise a user created in the same call is used: it is found by openId, then
     * by its pre-allocated id in idMap, and built as a bare object of superiorType. Returns null
     * when neither side knows the superior.
     */
    private DynamicObject getSuperiorObj(DynamicObjectType superiorType, DynamicObject yzjSuperiorObj
        , Map<String, DynamicObject> superiorIdMap, Map<String, DynamicObject> openIdYzjUserMap, Map<Integer, Long> idMap) {
        if (yzjSuperiorObj == null) {
            return null;
        }
        String superiorOpenId = yzjSuperiorObj.getString("useropenid");
        DynamicObject superiorUserObj = superiorIdMap.get(superiorOpenId);
        if (superiorUserObj != null) {
            return superiorUserObj;
        }
        DynamicObject newYzjSuperiorObj = openIdYzjUserMap.get(superiorOpenId);
        if (newYzjSuperiorObj == null) {
            return null;
        }
        // Only the id is set, so the reference points at a record saved in the same operation.
        Long superiorId = idMap.get(newYzjSuperiorObj.hashCode());
        if (superiorId != null) {
            superiorUserObj = new DynamicObject(superiorType, superiorId);
        }
        return superiorUserObj;
    }

    /**
     * 保存人员（新增或更新）
     */
    private boolean addOrUpdate(List<DynamicObject> userObjList, Map<String, Map<String, String>> errorOpenIdMsgMap) {
        if (userObjList.isEmpty()) {
            return true;
        }
        OperationResult opResult = OperationServiceHelper.executeOperate("save", "bos_user"
            , userObjList.toArray(new DynamicObject[userObjList.size()]), getOperateOption());
        Map<Object, String> userErrorMap = parseOperationResult(opResult);
        if (userErrorMap.isEmpty()) {
            return true;
        }
        // A null key means the whole operation failed (parseOperationResult uses it for a null
        // result). Every user then gets the message, and false is returned.
        String errorMessage = userErrorMap.get(null);
        if (errorMessage != null) {
            for (DynamicObject userObj : userObjList) {
                addErrorMap(userObj, errorOpenIdMsgMap, "", errorMessage);
            }
            return false;
        }
        // Otherwise only the users whose pk appears in the error map receive an error.
        for (DynamicObject userObj : userObjList) {
            errorMessage = userErrorMap.get(userObj.getPkValue());
            if (errorMessage != null) {
                addErrorMap(userObj, errorOpenIdMsgMap, "", errorMessage);
                continue;
            }
            if (userErrorMap.isEmpty()) {
                break;
            }
        }
        return true;
    }

    private OperateOption getOperateOption() {
        // Sets the doSyncToYunzhijiaOperation variable to "false" on the option, so saving synced
        // users skips the outbound sync handling.
        OperateOption operateOption = BaseUtils.getOperateOption(true);
        // 跳过发送云之家数据处理
        operateOption.setVariableValue("doSyncToYunzhijiaOperation", Boolean.FALSE.toString());
        return operateOption;
    }

    private void getUserIdMap(DynamicObject[] yzjUserArr, Map<Integer, Long> idMap, Map<String, DynamicObject> openIdMap, List<String> superiorOpenIds) {
        // Allocates all new bos_user ids in one genLongIds call and assigns them in array order;
        // for example, three rows get userIdArr[0], [1] and [2]. It fills three outputs: row
        // hashCode to id, openId to row, and superior openIds, with duplicates kept.
        long[] userIdArr = ORM.create().genLongIds("bos_user", yzjUserArr.length);
        int idIndex = 0;
        for (DynamicObject yzjUser : yzjUserArr) {
            String openId = yzjUser.getString("useropenid");
            long id = userIdArr[idIndex++];
            idMap.put(yzjUser.hashCode(), id);
            openIdMap.put(openId, yzjUser);
            DynamicObjectCollection yzjUserPost = yzjUser.getDynamicObjectCollection("entryentity");
            if (Utils.isListEmpty(yzjUserPost)) {
                continue;
            }
            for (DynamicObject yzjPost : yzjUserPost) {
                DynamicObject superiorObj = yzjPost.getDynamicObject("superior");
                if (superiorObj != null) {
                    superiorOpenIds.add(superiorObj.getString("useropenid"));
                }
            }
        }
    }

    /**
     * Records one error per openId; a later error for the same openId replaces the earlier one.
     */
    private void addErrorMap(DynamicObject userObj, Map<String, Map<String, String>> errorOpenIdMsgMap, String proName, String msg) {
        Map<String, String> errorInfo = new HashMap<>(4);
        errorInfo.put("property", proName);
        errorInfo.put("error", msg);
        errorOpenIdMsgMap.put(userObj.getString("useropenid"), errorInfo);
    }

    /**
     * Loads this task's user reports whose yzjdataid is an erroring openId, sets them to status
     * "3" and writes the error text into entry descriptions. An empty map does nothing.
     */
    private void updateReportStatus(Map<String, Map<String, String>> dataMsgMap) {
        if (CollectionUtils.isEmpty(dataMsgMap)) {
            return;
        }
        String selectFields = "id,yzjdataid,status,entryentity.property,entryentity.yzjvalue,entryentity.description";
        QFilter taskFilter = new QFilter("task", "=", this.taskId);
        QFilter typeFilter = new QFilter("datatype", "=", "user");
        QFilter dataFilter = new QFilter("yzjdataid", "in", dataMsgMap.keySet());
        QFilter[] filters = new QFilter[] {taskFilter, typeFilter, dataFilter};
        DynamicObject[] reportArr = BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields, filters);
        if (reportArr == null || reportArr.length == 0) {
            return;
        }
        for (DynamicObject reportObj : reportArr) {
            String openId = reportObj.getString("yzjdataid");
            Map<String, String> errorInfoMap = dataMsgMap.get(openId);
            if (errorInfoMap == null) {
                continue;
            }
            reportObj.set("status", Integer.toString(3));
            DynamicObjectCollection entryEntityCol = reportObj.getDynamicObjectCollection("entryentity");
            // includeErrorProperty becomes true only when some entry's property is the property
            // the error names.
            boolean includeErrorProperty = false;
            for (DynamicObject entryObj : entryEntityCol) {
                if (Objects.equals(errorInfoMap.get("property"), entryObj.getString("property"))) {
                    includeErrorProperty = true;
                    break;
                }
            }
            // When it is true, only entries accepted by findErrorProperty get the message.
            // Otherwise every entry of the report does.
            for (DynamicObject entryObj : entryEntityCol) {
                if (includeErrorProperty && !findErrorProperty(errorInfoMap, entryObj)) {
                    continue;
                }
                entryObj.set("description", errorInfoMap.get("error"));
            }
        }
        SaveServiceHelper.save(reportArr);
    }

    /**
     * Always accepts when the error or the entry has no property. For "position" it accepts when
     * orgName or yzjvalue is blank, or when yzjvalue starts with orgName followed by a backslash.
     * For any other property the names must be equal.
     */
    private boolean findErrorProperty(Map<String, String> errorInfoMap, DynamicObject entryObj) {
        String errorProperty = errorInfoMap.get("property");
        if (StringUtils.isBlank(errorProperty)) {
            return true;
        }
        String property = entryObj.getString("property");
        if (StringUtils.isBlank(property)) {
            return true;
        }
        boolean addDescription = false;
        if ("position".equals(errorProperty)) {
            String orgName = errorInfoMap.get("orgName");
            String yzjValue = entryObj.getString("yzjvalue");
            // For example, orgName "Sales" matches the yzjvalue "Sales\Manager" but not
            // "Sales2\Manager".
            if (StringUtils.isBlank(orgName) || StringUtils.isBlank(yzjValue)) {
                addDescription = true;
            } else if (yzjValue.startsWith(orgName + "\\")) {
                addDescription = true;
            }
        } else if (errorProperty.equals(property)) {
            addDescription = true;
        }
        return addDescription;
    }

    /**
     * 禁用、启用人员
     */
    private boolean enable(Map<Long, Long> userEntryMap, boolean isEnable) {
        // Runs one bulk operation for every user id in the map. When isDisableuser is set, the
        // plain enable and disable operations are used; otherwise the subscriberenable and
        // subscriberdisable ones. An empty map does nothing.
        if (CollectionUtils.isEmpty(userEntryMap)) {
            return true;
        }
        String operation;
        if (isEnable) {
            operation = this.yzjConfig.isDisableuser() ? "enable" : "subscriberenable";
            // 设置同步进度阶段。启用人员。
            YzjSyncCache.updateTaskProgress(ResManager.getKDString("UserSyncOperation_2", "bos-org-formplugin", new Object[0]));
        } else {
            operation = this.yzjConfig.isDisableuser() ? "disable" : "subscriberdisable";
            // 设置同步进度阶段。禁用人员。
            YzjSyncCache.updateTaskProgress(ResManager.getKDString("UserSyncOperation_3", "bos-org-formplugin", new Object[0]));
        }
        OperateOption operateOption = BaseUtils.getOperateOption(true);
        // Only the user ids are sent; the entry ids stay in the map so failures can be written
        // back.
        OperationResult opResult = OperationServiceHelper.executeOperate(operation, "bos_user",
                userEntryMap.keySet().toArray(new Long[0]), operateOption);
        Map<Object, String> userErrorMap = parseOperationResult(opResult);
        if (userErrorMap.isEmpty()) {
            return true;
        }
        // On any error the affected report entries are marked, and false is returned.
        updateEnableError(userEntryMap, userErrorMap);
        return false;
    }

    /**
     * A null-key error marks every entry in the map. Otherwise only entries whose user pk is an
     * error key are collected.
     */
    private void updateEnableError(Map<Long, Long> userEntryMap, Map<Object, String> userErrorMap) {
        String errorMessage = userErrorMap.get(null);
        List<Long> entryIds = new ArrayList<>(userEntryMap.size());
        if (errorMessage != null) {
            entryIds.addAll(userEntryMap.values());
        } else {
            userErrorMap.keySet().forEach(dataId -> {
                Long entryId = userEntryMap.get(dataId);
                if (entryId != null) {
                    entryIds.add(entryId);
                }
            });
        }
        String selectFields = "id,status,erpdataid,entryentity.description";
        // Loads the reports that contain any of the collected entry ids.
        QFilter entryFilter = new QFilter("entryentity", "in", entryIds);
        QFilter[] filters = new QFilter[] {entryFilter};
        DynamicObject[] reportArr = BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields, filters);
        if (reportArr == null || reportArr.length == 0) {
            return;
        }
        for (DynamicObject reportObj : reportArr) {
            String erpDataId = reportObj.getString("erpdataid");
            if (StringUtils.isBlank(erpDataId)) {
                continue;
            }
            long userId = Long.parseLong(erpDataId);
            // Each report is traced back through its erpdataid to the entry id in the map, and
            // only that entry gets the message.
            Long entryId = userEntryMap.get(userId);
            if (entryId == null) {
                continue;
            }
            // Reports with an error are set to status "3", the same value updateReportStatus uses.
            reportObj.set("status", Integer.toString(3));
            DynamicObjectCollection entryEntityCol = reportObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryObj : entryEntityCol) {
                if (Objects.equals(entryId, entryObj.getPkValue())) {
                    entryObj.set("description", errorMessage != null ? errorMessage : userErrorMap.get(userId));
                }
            }
        }
        SaveServiceHelper.save(reportArr);
    }

    /**
     * 解析操作结果
     *
     * @param opResult 操作结果
     */
    private Map<Object, String> parseOperationResult(OperationResult opResult) {
        // A null result becomes a single error under the null key, which callers read as a failure
        // of the whole operation.
        if (opResult == null) {
            Map<Object, String> userErrorMap = new HashMap<>(2);
            String message = BaseMessage.getMessage("M00053");
            userErrorMap.put(null, message);
            return userErrorMap;
        }
        // Successful pks, whether Long or Integer, are normalised to Long. Each error or
        // validation message is then stored under its pk.
        Map<Object, String> userErrorMap = new HashMap<>(opResult.getBillCount());
        List<Object> successPkIds = opResult.getSuccessPkIds();
        List<Long> userIds = new ArrayList<>(successPkIds.size());
        for (Object userPk : successPkIds) {
            if (userPk instanceof Long) {
                userIds.add((Long) userPk);
            } else if (userPk instanceof Integer) {
                userIds.add(Long.valueOf(userPk.toString()));
            }
        }
        // The backup of successful rows runs even when other rows in the same operation failed.
        UserSyncBackup.saveErpDataById(this.taskId, "after", userIds);
        List<IOperateInfo> allErrorOrValidateInfo = opResult.getAllErrorOrValidateInfo();
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            return userErrorMap;
        }
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            // A later message for the same pk replaces an earlier one.
            userErrorMap.put(errorInfo.getPkValue(), errorInfo.getMessage());
        }
        return userErrorMap;
    }

    /**
     * 更新人员信息
     *
     * @param openIds 云之家用户Open ID集合
     */
    private boolean update(List<String> openIds, List<String> updateProNameList, List<String> postList) {
        // 更新人员信息
        if (Utils.isListEmpty(openIds)) {
            // Nothing to update when no openIds were queued.
            return true;
        }
        // 设置同步进度阶段。正在导入更新人员
        YzjSyncCache.updateTaskProgress(ResManager.getKDString("UserSyncOperation_4", "bos-org-formplugin", new Object[0]));
        // The compare rules decide which fields are loaded; getUpdateFields also narrows
        // updateProNameList to those fields as a side effect.
        List<CompareRule> proList = UserCompareRuleSingleton.getInstance().getRules();
        String selectFields = getUpdateFields(proList, updateProNameList);
        List<String> phoneList = new ArrayList<>(openIds.size());
        List<String> emailList = new ArrayList<>(openIds.size());
        Map<String, DynamicObject> yzjUserMap = new HashMap<>();
        Map<String, DynamicObject> yzjUserIdMap = new HashMap<>();
        List<String> superiorOpenIds = new ArrayList<>(); // 上级
        // Indexes the backup rows by phone and email in one map and by openId in another. It also
        // collects their org ids and superior openIds.
        getYzjUserMap(openIds, phoneList, emailList, selectFields, yzjUserMap, yzjUserIdMap, superiorOpenIds);
        if (yzjUserMap.isEmpty() && yzjUserIdMap.isEmpty()) {
            return false;
        }
        // Local users are matched by openId, phone or email, so a local user with a different
        // openId but the same phone or email is also updated.
        QFilter userFilter = new QFilter("useropenid", "in", openIds);
        if (!phoneList.isEmpty()) {
            userFilter = userFilter.or(new QFilter("phone", "in", phoneList));
        }
        if (!emailList.isEmpty()) {
            userFilter = userFilter.or(new QFilter("email", "in", emailList));
        }
        // Only users of type "1" are included; see getUpdateUserArr.
        DynamicObject[] userArr = getUpdateUserArr(userFilter);
        if (userArr == null || userArr.length == 0) {
            log.info("需要更新的组人员已找不到");
            return false;
        }
        // Resolves the org ids that getYzjUserMap added to yzjOrgIds.
        getOrgIdMap();
        Map<String, DynamicObject> superiorIdMap = getUserOpenIdMap(superiorOpenIds, getSuperiorType());
        // Ignored properties are removed from the copy list. This changes the list the caller
        // passed in.
        updateProNameList.removeAll(this.yzjConfig.getUserIgnoreProperties());
        Map<String, Map<String, String>> errorOpenIdMsgMap = new HashMap<>(userArr.length);
        List<DynamicObject> userObjList = new ArrayList<>(userArr.length);
        for (DynamicObject user : userArr) {
            String openId = user.getString("useropenid");
            String phone = user.getString("phone");
            String email = user.getString("email");
            // Lookup order is phone, then email, then openId. For example, a local user with phone
            // P is paired with the backup row that has phone P even if their openIds differ. No
            // match records an error under the local openId.
            DynamicObject yzjUser = null;
            if (StringUtils.isNotBlank(phone)) {
                yzjUser = yzjUserMap.get(phone);
            }
            if (yzjUser == null && StringUtils.isNotBlank(email)) {
                yzjUser = yzjUserMap.get(email);
            }
            if (yzjUser == null && (yzjUser = yzjUserIdMap.get(openId)) == null) {
                String msg = BaseMessage.getMessage("M00062");
                Map<String, String> errorInfo = new HashMap<>();
                errorInfo.put("error", msg);
                errorOpenIdMsgMap.put(openId, errorInfo);
                continue;
            }
            // Copies every queued property name from the backup row. The list is batch-wide, so a
            // field edited for one user is copied for every user updated here.
            for (String proName : updateProNameList) {
                user.set(proName, yzjUser.get(proName));
            }
            // Positions are rebuilt only for openIds in postList. A failed rebuild drops the user
            // from the save but keeps its error for the report.
            if (postList.contains(yzjUser.getString("useropenid"))) {
                if (!updatePosition(user, yzjUser, this.orgIdMap, superiorIdMap, errorOpenIdMsgMap)) {
                    continue;
                }
            }
            userObjList.add(user);
        }
        addOrUpdate(userObjList, errorOpenIdMsgMap);
        updateReportStatus(errorOpenIdMsgMap);
        return true;
    }

    /**
     * Works in two steps: a DataSet query collects the matching ids (deduplicated in a set) among
     * users of type "1", then the full bos_user objects are loaded by id. Returns null when
     * nothing matches.
     */
    private DynamicObject[] getUpdateUserArr(QFilter userFilter) {
        QFilter[] filters = new QFilter[] {userFilter, UserUtils.getUserTypeLikeFilter("1")};
        Set<Long> userIdSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("UserServiceImpl.getUpdateUserArr", "bos_user", "id", filters, "")) {
            for (Row row : dataSet) {
                userIdSet.add(row.getLong("id"));
            }
        }
        if (userIdSet.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.load(userIdSet.toArray(), EntityMetadataCache.getDataEntityType("bos_user"));
    }

    /**
     * The select list holds every compare rule's destination field, plus name, pinyin, audit,
     * password and job-entry fields. updateProNameList keeps only rule fields.
     */
    private String getUpdateFields(List<CompareRule> proList, List<String> updateProNameList) {
        StringBuilder selectFields = new StringBuilder("id");
        List<String> userProList = new ArrayList<>(proList.size());
        for (CompareRule rule : proList) {
            String proName = rule.getDestFld();
            userProList.add(proName);
            selectFields.append(",");
            selectFields.append(proName);
        }
        updateProNameList.retainAll(userProList);
        // eid pulls tid along, and tid is added even when it is not a rule field. For example,
        // [eid, foo] with only eid as a rule field becomes [eid, tid].
        if (updateProNameList.contains("eid")) {
            updateProNameList.add("tid");
        }
        selectFields.append(",");
        selectFields.append("ns_namestyle");
        selectFields.append(",");
        selectFields.append("ns_firstname");
        selectFields.append(",");
        selectFields.append("username");
        selectFields.append(",");
        selectFields.append("fullpinyin");
        selectFields.append(",");
        selectFields.append("simplepinyin");
        selectFields.append(",");
        selectFields.append("modifier");
        selectFields.append(",");
        selectFields.append("modifytime");
        selectFields.append(",");
        selectFields.append("password");
        selectFields.append(",");
        selectFields.append("entryentity");
        selectFields.append(",");
        selectFields.append("entryentity.seq,entryentity.dpt,entryentity.orgstructure,entryentity.position");
        selectFields.append(",entryentity.isincharge,entryentity.ispartjob,entryentity.superior");
        return selectFields.toString();
    }

    /**
     * Loads this task's "cloud-hub" backup rows for the openIds and fills the output maps. A later
     * row with the same phone or email overwrites the earlier one in yzjUserMap.
     */
    private void getYzjUserMap(List<String> openIds, List<String> phoneList, List<String> emailList, String selectFields
        , Map<String, DynamicObject> yzjUserMap, Map<String, DynamicObject> yzjUserIdMap, List<String> superiorOpenIds) {
        if (Utils.isListEmpty(openIds)) {
            return;
        }
        QFilter taskFilter = new QFilter("task", "=", this.taskId);
        QFilter idFilter = new QFilter("useropenid", "in", openIds);
        QFilter backTypeFilter = new QFilter("backuptype", "=", "cloud-hub");
        QFilter[] filters = new QFilter[] {taskFilter, idFilter, backTypeFilter};
        // 查询人员信息
        DynamicObject[] yzjUserArr = BusinessDataServiceHelper.load("bos_yzj_user", selectFields, filters);
        if (yzjUserArr == null || yzjUserArr.length == 0) {
            log.info("查询云之家人员信息失败");
            return;
        }
        for (DynamicObject yzjUser : yzjUserArr) {
            String openId = yzjUser.getString("useropenid");
            String phone = yzjUser.getString("phone");
            String email = yzjUser.getString("email");
            if (StringUtils.isNotBlank(phone)) {
                phoneList.add(phone);
                yzjUserMap.put(phone, yzjUser);
            }
            if (StringUtils.isNotBlank(email)) {
                emailList.add(email);
                yzjUserMap.put(email, yzjUser);
            }
            yzjUserIdMap.put(openId, yzjUser);
            DynamicObjectCollection yzjPostCol = yzjUser.getDynamicObjectCollection("entryentity");
            if (Utils.isListEmpty(yzjPostCol)) {
                continue;
            }
            for (DynamicObject yzjPost : yzjPostCol) {
                DynamicObject org = yzjPost.getDynamicObject("dpt");
                if (org != null) {
                    // Org ids go into the shared set, to be resolved by the next getOrgIdMap call.
                    this.yzjOrgIds.add(org.getString("fyzjorgid"));
                }
                DynamicObject superior = yzjPost.getDynamicObject("superior");
                if (superior != null) {
                    superiorOpenIds.add(superior.getString("useropenid"));
                }
            }
        }
    }

    /**
     * Loads the dpt base-data objects whose fyzjorgid is in yzjOrgIds, using the entry property's
     * type and the cache, and adds them to orgIdMap. An id with no local org stays absent and
     * later surfaces as a position error.
     */
    private void getOrgIdMap() {
        if (this.yzjOrgIds.isEmpty()) {
            return;
        }
        MainEntityType userEntityType = EntityMetadataCache.getDataEntityType("bos_user");
        EntryProp entryProp = (EntryProp) userEntityType.getProperty("entryentity");
        BasedataProp dptProp = (BasedataProp) entryProp.getItemType().getProperties().get("dpt");
        QFilter yzjOrgIdFilter = new QFilter("fyzjorgid", "in", this.yzjOrgIds);
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(dptProp.getComplexType()
                , new QFilter[] {yzjOrgIdFilter});
        if (!CollectionUtils.isEmpty(orgMap)) {
            for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
                DynamicObject orgObj = entry.getValue();
                this.orgIdMap.put(orgObj.getString("fyzjorgid"), orgObj);
            }
        }
        // The set is emptied so the next collection round starts fresh, while orgIdMap keeps what
        // was found.
        this.yzjOrgIds.clear();
    }

    /**
     * Rebuilds a user's job rows from the backup row, reusing matching existing rows and keeping
     * superiors stable where possible. Returns false after recording an error when a posting's org
     * has no local match; the user is then not saved.
     */
    private boolean updatePosition(DynamicObject user, DynamicObject yzjUser, Map<String, DynamicObject> orgIdMap
        , Map<String, DynamicObject> superiorIdMap, Map<String, Map<String, String>> errorOpenIdMsgMap) {
        DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection yzjPostCol = yzjUser.getDynamicObjectCollection("entryentity");
        // Nothing to rebuild when either side has no entry collection.
        if (dpEntity == null || yzjPostCol == null) {
            return true;
        }
        // Remote superior openIds in posting order. They are used to detect superiors already
        // assigned locally and to hand out the rest.
        List<String> yzjSuperiorOpenIds = new ArrayList<>(yzjPostCol.size());
        for (DynamicObject yzjPost : yzjPostCol) {
            DynamicObject superior = yzjPost.getDynamicObject("superior");
            if (superior != null) {
                yzjSuperiorOpenIds.add(superior.getString("useropenid"));
            }
        }
        List<String> userIgnoreProperties = this.yzjConfig.getUserIgnoreProperties();
        boolean ignoreMainJob = userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey());
        boolean ignorePartJob = userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey());
        Iterator<DynamicObject> erpJobIt = dpEntity.iterator();
        int erpPosCount = dpEntity.size();
        Map<String, String> orgPosSuperiorMap = new HashMap<>(erpPosCount);
        Map<String, String> orgSuperiorMap = new HashMap<>(erpPosCount);
        List<String> sameSuperiorOpenIds = new ArrayList<>(erpPosCount);
        Map<String, Object> matchEntryEntityMap = new HashMap<>(4);
        Map<String, DynamicObject> orgPosPartEntryMap = new HashMap<>(erpPosCount);
        matchEntryEntityMap.put("orgPosPartEntryMap", orgPosPartEntryMap);
        Map<String, DynamicObject> orgPosEntryMap = new HashMap<>(erpPosCount);
        matchEntryEntityMap.put("orgPosEntryMap", orgPosEntryMap);
        Map<String, DynamicObject> orgPartEntryMap = new HashMap<>(erpPosCount);
        matchEntryEntityMap.put("orgPartEntryMap", orgPartEntryMap);
        Map<String, DynamicObject> orgEntryMap = new HashMap<>(erpPosCount);
        matchEntryEntityMap.put("orgEntryMap", orgEntryMap);
        // For each existing row: remember its superior if the remote side also names that person,
        // and remove the row unless its job kind is ignored. The row is then indexed under four
        // keys of decreasing precision so it can be reused.
        while (erpJobIt.hasNext()) {
            DynamicObject erpDpt = erpJobIt.next();
            DynamicObject org = erpDpt.getDynamicObject("dpt");
            String orgId = "";
            if (org != null) {
                orgId = org.getString("id");
            }
            String position = erpDpt.getString("position");
            DynamicObject superior = erpDpt.getDynamicObject("superior");
            if (superior != null) {
                String superiorOpenId = superior.getString("useropenid");
                if (StringUtils.isNotBlank(superiorOpenId) && yzjSuperiorOpenIds.contains(superiorOpenId)) {
                    // The key is the org id concatenated with the position; for example, "100" and
                    // "Manager" give "100Manager", matching the lookup further down.
                    orgPosSuperiorMap.put(orgId + position, superiorOpenId);
                    orgSuperiorMap.put(orgId, superiorOpenId);
                    sameSuperiorOpenIds.add(superiorOpenId);
                }
            }
            boolean isPartJob = erpDpt.getBoolean("ispartjob");
            if (isPartJob) {
                if (!ignorePartJob) {
                    erpJobIt.remove();
                }
            } else if (!ignoreMainJob) {
                erpJobIt.remove();
            }
            // Kept rows are indexed as well, so a posting could match one. The pk check further
            // down then creates a fresh row instead of reusing it.
            orgPosPartEntryMap.put(getOrgPosEntryMapKey(orgId, position, isPartJob), erpDpt);
            orgPosEntryMap.put(getOrgPosEntryMapKey(orgId, position, null), erpDpt);
            orgPartEntryMap.put(getOrgPosEntryMapKey(orgId, null, isPartJob), erpDpt);
            orgEntryMap.put(orgId, erpDpt);
        }
        // Pks of the rows still in the collection, which are the rows kept because their job kind
        // is ignored.
        Set<Object> erpJobPkValues = new HashSet<>(dpEntity.size());
        for (DynamicObject erpJobObj : dpEntity) {
            Object pkValue = erpJobObj.getPkValue();
            if (pkValue != null) {
                erpJobPkValues.add(pkValue);
            }
        }
        // Superiors already matched to an existing row are removed, leaving the unassigned remote
        // superiors to be handed out in order.
        yzjSuperiorOpenIds.removeAll(sameSuperiorOpenIds);
        int seq = 1;
        DynamicObjectType entityType = dpEntity.getDynamicObjectType();
        for (DynamicObject yzjPost : yzjPostCol) {
            boolean isPartJob = yzjPost.getBoolean("ispartjob");
            // Postings of an ignored job kind are skipped, so the kept local rows stand in for
            // them.
            if (isPartJob ? ignorePartJob : ignoreMainJob) {
                continue;
            }
            DynamicObject yzjOrg = yzjPost.getDynamicObject("dpt");
            // Postings without a remote org id are skipped without an error.
            if (yzjOrg == null || StringUtils.isBlank(yzjOrg.getString("fyzjorgid"))) {
                continue;
            }
            String yzjOrgId = yzjOrg.getString("fyzjorgid");
            DynamicObject orgObj = orgIdMap.get(yzjOrgId);
            // Returns at the first unresolved org. Rows already removed or added in this call stay
            // changed in memory, but the user is not saved.
            if (orgObj == null) {
                Map<String, String> errorInfo = new HashMap<>();
                errorInfo.put("property", "position");
                errorInfo.put("orgName", yzjOrg.getString("name"));
                errorInfo.put("error", UserMessage.getMessage("M00048"));
                errorOpenIdMsgMap.put(yzjUser.getString("useropenid"), errorInfo);
                return false;
            }
            long orgId = orgObj.getLong("id");
            // The remote org's id is overwritten with the local id, so getPositionEntry builds
            // keys from the same org id as the existing rows.
            yzjOrg.set("id", Long.valueOf(orgId));
            DynamicObject userEntity = getPositionEntry(yzjPost, matchEntryEntityMap, entityType);
            Object pkValue = userEntity.getPkValue();
            // A row can sit in several index maps. A row reused earlier, or a kept row, is not
            // handed out again; a fresh row is created instead, so no row appears twice.
            if (pkValue != null) {
                if (erpJobPkValues.contains(pkValue)) {
                    userEntity = new DynamicObject(entityType);
                } else {
                    erpJobPkValues.add(pkValue);
                }
            }
            userEntity.set("seq", seq++);
            userEntity.set("dpt", orgObj);
            String position = yzjPost.getString("position");
            userEntity.set("position", position);
            userEntity.set("isincharge", yzjPost.get("isincharge"));
            userEntity.set("ispartjob", yzjPost.get("ispartjob"));
            // The superior is taken from an existing row with the same org and position, then one
            // with the same org, then the next unassigned remote superior. For example, with no
            // local match and [A, B] remaining, the first such posting gets A and the next gets B.
            String superiorOpenId = orgPosSuperiorMap.get(orgId + position);
            if (superiorOpenId == null) {
                superiorOpenId = orgSuperiorMap.get(Long.toString(orgId));
                if (superiorOpenId == null && !yzjSuperiorOpenIds.isEmpty()) {
                    superiorOpenId = yzjSuperiorOpenIds.remove(0);
                }
            }
            // superiorIdMap holds only existing local users, so an openId not found there gives a
            // null superior.
            userEntity.set("superior", superiorIdMap.get(superiorOpenId));
            dpEntity.add(userEntity);
        }
        return true;
    }

    /**
     * Tries org+position+part-job, then org+position, then org+part-job, then org alone, and
     * returns a new empty row of entityType if none match. Each hit is removed from the map it
     * came from, so that map cannot return it twice.
     */
    private DynamicObject getPositionEntry(DynamicObject yzjPost, Map<String, Object> matchEntryEntityMap, DynamicObjectType entityType) {
        DynamicObject yzjOrg = yzjPost.getDynamicObject("dpt");
        // Reads the local org id that updatePosition wrote into the posting's dpt.
        String orgId = yzjOrg.getString("id");
        String position = yzjPost.getString("position");
        Boolean isPartJob = yzjPost.getBoolean("ispartjob");
        Map<String, DynamicObject> orgPosPartEntryMap = (Map) matchEntryEntityMap.get("orgPosPartEntryMap");
        DynamicObject positionEntry = (orgPosPartEntryMap == null) ? null : orgPosPartEntryMap.remove(getOrgPosEntryMapKey(orgId, position, isPartJob));
        if (positionEntry != null) {
            return positionEntry;
        }
        Map<String, DynamicObject> orgPosEntryMap = (Map) matchEntryEntityMap.get("orgPosEntryMap");
        positionEntry = (orgPosEntryMap == null) ? null : orgPosEntryMap.remove(getOrgPosEntryMapKey(orgId, position, null));
        if (positionEntry != null) {
            return positionEntry;
        }
        Map<String, DynamicObject> orgPartEntryMap = (Map) matchEntryEntityMap.get("orgPartEntryMap");
        positionEntry = (orgPartEntryMap == null) ? null : orgPartEntryMap.remove(getOrgPosEntryMapKey(orgId, null, isPartJob));
        if (positionEntry != null) {
            return positionEntry;
        }
        Map<String, DynamicObject> orgEntryMap = (Map) matchEntryEntityMap.get("orgEntryMap");
        positionEntry = (orgEntryMap == null) ? null : orgEntryMap.remove(orgId);
        if (positionEntry != null) {
            return positionEntry;
        }
        return new DynamicObject(entityType);
    }

    /**
     * Joins the org id with an optional position and an optional part-job flag, each preceded by
     * the org full-name separator and "?". With separator S, org 100, position Manager and false
     * give "100S?ManagerS?false"; with both null the key is just "100", the same key orgEntryMap
     * uses.
     */
    private String getOrgPosEntryMapKey(Object orgId, String position, Boolean isPartJob) {
        StringBuilder key = new StringBuilder();
        key.append(orgId);
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        if (position != null) {
            key.append(fullNameSep);
            key.append("?");
            key.append(position);
        }
        if (isPartJob != null) {
            key.append(fullNameSep);
            key.append("?");
            key.append(isPartJob);
        }
        return key.toString();
    }

    /**
     * Loads bos_user rows by openId through the cache, in the given type, and rekeys them by
     * openId. An empty list returns an empty map without querying, and openIds with no local user
     * are absent.
     */
    private Map<String, DynamicObject> getUserOpenIdMap(List<String> openIds, DynamicObjectType superiorType) {
        if (openIds.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<String, DynamicObject> userOpenIdMap = new HashMap<>(openIds.size());
        QFilter openFilter = new QFilter("useropenid", "in", openIds);
        QFilter[] filters = new QFilter[] {openFilter};
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache(superiorType, filters);
        if (CollectionUtils.isEmpty(userObjMap)) {
            return userOpenIdMap;
        }
        for (DynamicObject user : userObjMap.values()) {
            userOpenIdMap.put(user.getString("useropenid"), user);
        }
        return userOpenIdMap;
    }

    /**
     * Does nothing when picturefield is ignored or no openIds were queued. Otherwise it counts the
     * matching users and processes them in pages of 1000.
     */
    private void saveUserIcon(List<String> updateOpenIds) {
        if (this.yzjConfig.getUserIgnoreProperties().contains("picturefield")) {
            return;
        }
        if (Utils.isListEmpty(updateOpenIds)) {
            return;
        }
        // 设置同步进度阶段。正在导入用户头像。
        YzjSyncCache.updateTaskProgress(ResManager.getKDString("UserSyncOperation_5", "bos-org-formplugin", new Object[0]));
        QFilter idFilter = new QFilter("useropenid", "in", updateOpenIds);
        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObjectCollection userCount = QueryServiceHelper.query("bos_user", "count(1) user", filters);
        if (Utils.isListEmpty(userCount)) {
            return;
        }
        int total = userCount.get(0).getInt("user");
        int limit = 1000;
        // Ceiling division: for example, 2,350 users give 2 full pages plus 1, so 3 calls with
        // page indexes 0, 1 and 2.
        int totalTimes = total / limit;
        if (total % limit != 0) {
            totalTimes++;
        }
        int pageIndex = 0;
        String path = UserUtils.getUserImageAbstractFolder();
        String spec_param = "&spec=";
        while (totalTimes > 0) {
            saveUserIcon(filters, limit, pageIndex++, path, spec_param);
            totalTimes--;
        }
    }

    /**
     * Loads one page of users. For each one it deletes the stored file at path + id + ".jpg", then
     * uploads the remote picture under the same name when picturefield contains PHOTO_URI.
     */
    private void saveUserIcon(QFilter[] filters, int limit, int pageIndex, String path, String spec_param) {
        String selectFields = "id,headsculpture,picturefield,modifier,modifytime";
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectFields, filters, null, pageIndex, limit);
        if (userArr == null || userArr.length == 0) {
            return;
        }
        try {
            long exeUserId = RequestContext.get().getCurrUserId();
            Date exeTime = new Date();
            String extendName = ".jpg";
            for (DynamicObject user : userArr) {
                String filename = user.getLong("id") + extendName;
                String filePath = path + filename;
                // The delete runs before the URL check, so it happens for every user on the page.
                deleteUserIcon(filePath);
                String yzjPath = user.getString("picturefield");
                if (StringUtils.isBlank(yzjPath) || !yzjPath.contains(UserSyncOperation.PHOTO_URI)) {
                    continue;
                }
                // 去掉大小参数
                if (yzjPath.indexOf(spec_param) > 0) {
                    // Cuts only when the parameter appears after position 0; for example,
                    // ".../load?id=1&spec=180" becomes ".../load?id=1".
                    yzjPath = StringUtils.substringBefore(yzjPath, spec_param);
                }
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                String result = fileService.upload(new PictureFileItem(filename, filePath, yzjPath));
                user.set("headsculpture", result);
                user.set("modifier", exeUserId);
                user.set("modifytime", exeTime);
            }
        } catch (Exception e) {
            // An exception ends the loop for the rest of the page and is only logged, so the save
            // below still keeps the changes made to earlier users.
            log.info("上传人员头像失败：" + e.getMessage());
        }
        SaveServiceHelper.save(userArr);
    }

    /**
     * Removes the file at the given path through the attachment file service.
     */
    private void deleteUserIcon(String filePath) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        fileService.delete(filePath);
    }
}
