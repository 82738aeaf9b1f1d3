/*
 * Writes user snapshots into "bos_yzj_user", each row tagged with a task id and a backup type.
 * There are two sources. saveYzjData takes fetched user and superior lists under the "cloud-hub"
 * type: it gives every distinct openId a new id, copies fields through the user compare rules,
 * builds position entries from the main and part-time job lists, and links superiors by openId.
 * saveErpDataById and saveErpDataByFilter copy existing "bos_user" records, assign new ids, and
 * point each position's department and superior at backed-up rows. Both paths read the
 * organisation backup of the same task through YzjSyncImplUtils, so that backup should be in place
 * first.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * <!-- description 云之家人员数据备份到中间表-->
 *
 */
public class UserSyncBackup {

    private static final Log log = LogFactory.getLog(UserSyncBackup.class);
    /**
     * Batch size for both paths. saveYzjData saves every 1000 users, and saveErpDataByFilter
     * passes this value to BaseBatchHandler.
     */
    private static final int LIMIT_COUNT = 1000;

    /**
     * <!-- description 保存云之家数据到中间表，采用新增的方式 -->
     * <!-- param  [taskId, yzjData, yzjConfig] taskId：任务Id；yzjData：云之家数据；yzjConfig：配置表信息-->
     * <!-- return boolean -->
     *
     */
    public static boolean saveYzjData(long taskId, Map<String, Object> yzjData, YzjConfig yzjConfig) {
        // A null map means there is nothing to save and is reported as success. Only the user and
        // superior lists are read from the map.
        if(yzjData == null) {
            return true;
        }
        List<Map<String, Object>> yzjUserList = (List<Map<String, Object>>) yzjData.get("yzj_user");
        List<Map<String, Object>> superiorList = (List<Map<String, Object>>) yzjData.get("yzj_superior");
        return saveYzjData(taskId, yzjUserList, yzjConfig, superiorList);
    }

    /**
     * <!-- description 保存云之家数据到中间表，采用新增的方式 -->
     * <!-- param  [taskId, yzjUserList, yzjConfig] taskId：任务Id；yzjUserList：用户信息；yzjConfig：配置表信息-->
     * <!-- return boolean -->
     *
     */
    public static boolean saveYzjData(long taskId, List<Map<String, Object>> yzjUserList, YzjConfig yzjConfig) {
        // Passes an empty superior list, so no position entry gets a superior.
        return saveYzjData(taskId, yzjUserList, yzjConfig, new ArrayList<>());
    }

    /**
     * <!-- description 保存云之家数据到中间表，采用新增的方式 -->
     * <!-- param  [taskId, yzjUserList, yzjConfig, superiorList] taskId：任务Id；yzjUserList：用户信息；yzjConfig：配置表信息；superiorList：上级信息-->
     * <!-- return boolean -->
     *
     */
    public static boolean saveYzjData(long taskId, List<Map<String, Object>> yzjUserList, YzjConfig yzjConfig,
                                      List<Map<String, Object>> superiorList) {
        // With no users or no config, nothing is saved. Every path of this method returns true, so
        // the result never signals a failure.
        if(CollectionUtils.isEmpty(yzjUserList) || yzjConfig == null) {
            return true;
        }

        if(superiorList == null) {
            superiorList = new ArrayList<>(0);
        }

        // Each rule copies one source key of the fetched map into one destination field of the
        // backup row.
        List<CompareRule> proList = UserCompareRuleSingleton.getInstance().getRules();
        try {
            // Keys are matched against each job's getYzjOrgId(). A job whose org is not found
            // keeps whatever ErpOrgId it already carries.
            Map<String, Long> orgIdMap = YzjSyncImplUtils.getBackupOrgIdMap(taskId, "cloud-hub");

            String eid = yzjConfig.getEid();
            List<DynamicObject> saveEntryList = new ArrayList<>(1000);
            long userId = RequestContext.get().getCurrUserId();
            Date time = new Date();

            int count = yzjUserList.size();
            Map<String, Long> userIdMap = new HashMap<>(count);
            ORM orm = ORM.create();
            // One id is reserved for each incoming row before duplicates are removed, so ids go
            // unused when openIds repeat. These ids become both the backup row ids and the
            // superior references.
            long[] dbUserIdArr = orm.genLongIds("bos_user", count);
            int idIndex = 0;
            Iterator<Map<String, Object>> yzjDataIt = yzjUserList.iterator();
            // First pass, run before any superior lookup so that leaders anywhere in the list can
            // be resolved. It removes duplicate openIds from the caller's own list. For example,
            // openIds a, b, a get arr[0] and arr[1], and the third row is removed.
            while (yzjDataIt.hasNext()){
                Map<String, Object> dtYzj = yzjDataIt.next();
                // String.valueOf turns a missing openId into the text "null", so all such rows
                // collapse into the first one.
                String openId = String.valueOf(dtYzj.get("openId"));
                //避免用户的OPENID重复
                if(userIdMap.containsKey(openId)) {
                    yzjDataIt.remove();
                    continue;
                }

                userIdMap.put(openId, dbUserIdArr[idIndex++]);
            }

            //获得用户的上级用户OPENID
            Map<String, List<String>> superiorMap = new HashMap<>(count);
            // Groups superior rows by openId. A user can have several leaders, and they are kept
            // in input order.
            for(Map<String, Object> yzjDataMap : superiorList) {
                String openId = String.valueOf(yzjDataMap.get("openId"));
                List<String> leaderOpenIds = superiorMap.get(openId);
                if(leaderOpenIds == null) {
                    leaderOpenIds = new ArrayList<>();
                    superiorMap.put(openId, leaderOpenIds);
                }

                leaderOpenIds.add(String.valueOf(yzjDataMap.get("leaderOpenId")));
            }

            int currentCount = 0;
            for (Map<String, Object> dtYzj : yzjUserList) {
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
                String openId = String.valueOf(dtYzj.get("openId"));
                user.set("useropenid", openId);
                // After the first pass every remaining row has an entry, so this unboxing always
                // finds a value.
                long id = userIdMap.get(openId);
                user.set("id", id);

                currentCount++;
                Object birthday = dtYzj.get("birthday");
                // Birthday and photoUrl are changed in the caller's map before the rule copying
                // below, so the mapped fields receive the adjusted values. A string birthday is
                // parsed as yyyy-MM-dd, and a Date is kept as is.
                if (StringUtils.isNotBlank(birthday)) {
                    if(birthday instanceof Date) {
                        dtYzj.put("birthday", birthday);
                    }else {
                        dtYzj.put("birthday", Utils.strToDate(birthday.toString(), "yyyy-MM-dd"));
                    }
                }

                Object headSculpture = dtYzj.get("photoUrl");
                // The endsWith check means a URL already ending in "&spec=80" is left alone, so
                // saving the same map twice does not add the suffix twice.
                if(StringUtils.isNotBlank(headSculpture) && !headSculpture.toString().endsWith("&spec=80")) {
                    headSculpture = headSculpture + "&spec=80";
                    dtYzj.put("photoUrl", headSculpture);
                }

                //人员关联关系属性映射
                for (CompareRule rule : proList) {
                    // The fixed values set after this loop (status, task, enable, eid and so on)
                    // overwrite any rule that writes to the same field.
                    user.set(rule.getDestFld(), dtYzj.get(rule.getSrcFld()));
                }
                //云之家用户的uid为空时，fuid设置为0
                if (StringUtils.isBlank(dtYzj.get("uid"))) {
                    user.set("fuid", 0L);
                }
                user.set("status", "C");
                user.set("task", taskId);
                user.set("backuptype", "cloud-hub");
                user.set("usertype", 1);
                //禁用启用处理
                if ("1".equals(String.valueOf(dtYzj.get("status")))) {
                    user.set("enable", 1);
                } else {
                    user.set("enable", 0);
                }

                user.set("eid", eid);
                user.set("tid", eid);
                user.set("creator", userId);
                user.set("createtime", time);
                String name = dtYzj.get("name").toString();
                String fullpinyin = HZPinyin.getFullSpell(name, "");
                // Pinyin that is too long is stored as empty, not truncated: more than 100
                // characters for the full spelling, more than 50 for the initials.
                if (StringUtils.isNotBlank(fullpinyin) && fullpinyin.length() > 100) {
                    fullpinyin = "";
                }
                user.set("fullpinyin", fullpinyin);
                String simplepinyin = HZPinyin.getFirstSpell(name);
                if (StringUtils.isNotBlank(simplepinyin) && simplepinyin.length() > 50) {
                    simplepinyin = "";
                }
                user.set("simplepinyin", simplepinyin);
                user.set("sortnumber", dtYzj.get("weights"));

                //人员任职信息
                addUserPosition(dtYzj, user, orgIdMap);

                //设置人员的直接上级
                addUserSuperior(user, userIdMap, superiorMap);

                saveEntryList.add(user);
                // currentCount counts users added since the last save. At 1000 the batch is saved
                // and the buffer starts again.
                if(currentCount >= LIMIT_COUNT) {
                    SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
                    currentCount = 0;
                    saveEntryList.clear();
                }
            }

            // Saves the remainder, which is an empty array when the count was an exact multiple of
            // 1000.
            SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
        } catch (UnsupportedEncodingException e) {
            // A pinyin failure ends the loop. Batches already saved remain, users still in the
            // buffer are not saved, and the method still returns true.
            log.info("获取人员的全拼或简拼失败：" + e.getMessage());
        }
        return true;
    }

    /**
     * Attaches superiors to position entries. addUserPosition must run first, because entries are
     * filled from the last one backwards. Each leader found in userIdMap takes the next entry, and
     * once all entries are used a new part-time entry is added. For example, with two positions
     * and three known leaders, leader 1 goes on position 2, leader 2 on position 1, and leader 3
     * on a new entry.
     */
    private static void addUserSuperior(DynamicObject user, Map<String, Long> userIdMap, Map<String, List<String>> superiorMap) {
        DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
        // A user with no position entries gets no superior, even when leaders exist.
        if(CollectionUtils.isEmpty(dpEntity)) {
            return;
        }

        String openId = user.getString("useropenid");
        List<String> leaderOpenIds = superiorMap.get(openId);
        if(CollectionUtils.isEmpty(leaderOpenIds)) {
            return;
        }

        int posIndex = dpEntity.size() - 1;
        DynamicObjectType entityType = dpEntity.getDynamicObjectType();
        //找到对应的直接上级人员设置到岗位信息上
        for(String leaderOpenId : leaderOpenIds) {
            Long leaderUserId = userIdMap.get(leaderOpenId);
            // A leader who is not in this upload is skipped and does not use up a position entry.
            if(leaderUserId == null) {
                continue;
            }

            DynamicObject posEntity = null;
            if(posIndex >= 0) {
                posEntity = dpEntity.get(posIndex);
                posIndex--;
            }
            else {
                //没有多余岗位信息可供选择，则补充岗位信息
                posEntity = new DynamicObject(entityType);
                // Seq 100000 sorts added entries after the regular ones, which are numbered from
                // 1.
                posEntity.set("seq", 100000);
                posEntity.set("ispartjob", Boolean.TRUE);
                dpEntity.add(posEntity);
            }

            posEntity.set("superior", leaderUserId);
        }
    }

    //将人员的岗位信息添加到人员中
    private static void addUserPosition(Map<String, Object> dtYzj, DynamicObject user, Map<String, Long> orgIdMap) {
        DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
        if(dpEntity == null) {
            return;
        }

        DynamicObjectType entityType = dpEntity.getDynamicObjectType();
        // Seq continues from main jobs into part-time jobs. For example, two main jobs and one
        // part-time job get 1, 2 and 3.
        int seq = 1;

        //人员的主职信息
        List<UserDeptPos> mainJobList = (List<UserDeptPos>) dtYzj.get(UserJobPropertyEnum.MAIN_JOB.getKey());
        seq = genYzjUserPositionList(orgIdMap, mainJobList, dpEntity, entityType, seq);

        //兼职人员集合
        List<UserDeptPos> partJobList = (List<UserDeptPos>) dtYzj.get(UserJobPropertyEnum.PART_JOB.getKey());
        genYzjUserPositionList(orgIdMap, partJobList, dpEntity, entityType, seq);
    }

    private static int genYzjUserPositionList(Map<String, Long> orgIdMap, List<UserDeptPos> jobList,
                                              DynamicObjectCollection dpEntity, DynamicObjectType entityType, int seq) {
        if(Utils.isListNotEmpty(jobList)) {

            for(UserDeptPos job : jobList) {

                Long orgId = orgIdMap.get(job.getYzjOrgId());
                if (orgId != null) {
                    // This changes the UserDeptPos object held in the caller's map.
                    job.setErpOrgId(orgId);
                }

                dpEntity.add(genYzjUserPosition(entityType, seq++, job));
            }
        }

        // Returns the next unused seq, so the part-time list continues the numbering.
        return seq;
    }

    private static DynamicObject genYzjUserPosition(DynamicObjectType entityType, int seq, UserDeptPos pos) {

        DynamicObject userEntity = new DynamicObject(entityType);
        userEntity.set("seq"       , seq++                 );
        userEntity.set("dpt"       , pos.getErpOrgId()     );
        userEntity.set("position"  , pos.getJobTitle()     );
        userEntity.set("isincharge", pos.isInCharge()      );
        userEntity.set("ispartjob" , pos.isPartJob()       );
        return userEntity;
    }

    /**
     * 根据ERP的用户ID，删除原有备份后重新保存用户的备份信息；
     * @param taskId 任务ID
     * @param syncBackupType 备份类型
     * @param userIds 用户ID集合
     * @return 总是返回true
     */
    public static boolean saveErpDataById(long taskId, String syncBackupType, List<Long> userIds) {

        // An empty or missing id list deletes nothing and returns true.
        if(Utils.isListEmpty(userIds)) {
            return true;
        }

        //先删除指定的数据
        QFilter taskFilter  = new QFilter("task", "=", taskId);
        QFilter typeFilter  = new QFilter("backuptype", "=", syncBackupType);
        QFilter idFilter = new QFilter("user", "in", userIds);
        QFilter[] filters = new QFilter[]{ taskFilter, typeFilter, idFilter };
        // Existing backup rows for these users in this task and type are deleted first, so a
        // re-run replaces rows instead of adding duplicates.
        DeleteServiceHelper.delete("bos_yzj_user", filters);

        int count = userIds.size();
        Map<Long, Long> backupIdMap = new HashMap<>(count);
        long[] yzjUserIdArr = ORM.create().genLongIds("bos_yzj_user", count);
        int index = 0;
        for(long userId : userIds) {
            // Each ERP user id is mapped to a new backup id. saveUser uses this map for row ids
            // and for superiors saved in the same call.
            backupIdMap.put(userId, yzjUserIdArr[index++]);
        }

        // Unlike the filter variant there is no batching here: all users are loaded and saved in
        // one call.
        saveUser(taskId, syncBackupType, userIds, backupIdMap);

        return true;
    }

    /**
     * 根据用户的过滤条件，保存用户的备份信息；
     * @param taskId 任务ID
     * @param syncBackupType 备份类型
     * @param filter 用户的过滤条件
     * @return 没有符合条件的用户时返回false
     */
    public static boolean saveErpDataByFilter(long taskId, String syncBackupType, QFilter filter){

        QFilter[] filters = null;
        // A null filter leaves filters null, which queries users without a condition.
        if(filter != null) {
            filters = new QFilter[] { filter };
        }
        String selectFields = "id";
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters);
        // The only path that returns false is when no user matches.
        if(Utils.isListEmpty(userCol)) {
            log.debug("无人员信息");
            return false;
        }

        int count = userCol.size();
        List<Long> userIds = new ArrayList<>(count);
        Map<Long, Long> backupIdMap = new HashMap<>(count);
        long[] yzjUserIdArr = ORM.create().genLongIds("bos_yzj_user", count);
        int index = 0;

        for(DynamicObject userObj : userCol) {
            long userId = userObj.getLong("id");
            backupIdMap.put(userId, yzjUserIdArr[index++]);
            userIds.add(userId);
        }

        //分批处理，每批1000数据
        BaseBatchHandler.handle(userIds, LIMIT_COUNT, list -> {
            saveUser(taskId, syncBackupType, list, backupIdMap);
        });

        return true;
    }

    private static void saveUser(long taskId, String syncBackupType, List<Long> userIds,
                                 Map<Long, Long> backupIdMap) {
        if(CollectionUtils.isEmpty(userIds)) {
            return;
        }

        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("bos_user").getDataEntityType();
        // Loads full "bos_user" objects so that position entries and superior references can be
        // read.
        DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(new Object[userIds.size()]), dynamicObjectType);
        if(userArr == null || userArr.length == 0) {
            return;
        }

        //人员的上级；一个用户可以有多个上级
        List<String> superiorOpenIds = new ArrayList<>(userArr.length);
        // First pass: collects the openIds of superiors who are not being backed up in this call,
        // so their existing backup rows can be looked up.
        for(DynamicObject user : userArr) {
            //获取直接上级的开放平台用户ID
            //用户信息的备份ID中不包括上级用户的ID，则重新找上级信息
            DynamicObjectCollection baseEntryCol = user.getDynamicObjectCollection("entryentity");
            if(Utils.isListNotEmpty(baseEntryCol)) {
                for(DynamicObject baseEntry : baseEntryCol) {
                    DynamicObject superiorObj = baseEntry.getDynamicObject("superior");
                    if(superiorObj != null && !backupIdMap.containsKey(superiorObj.getLong("id"))) {
                        superiorOpenIds.add(superiorObj.getString("useropenid"));
                    }
                }
            }
        }

        Map<String, Long> superiorOpenIdMap = getBackupSuperiorId(taskId, syncBackupType, superiorOpenIds);

        int index = 0;
        DynamicObject[] backupObjArr = new DynamicObject[userArr.length];
        //ERP组织编码ID
        Map<String, Long> orgNumberIdMap = YzjSyncImplUtils.getBackupOrgNumberIdMap(taskId, syncBackupType);

        for(DynamicObject user : userArr) {
            long userId = user.getLong("id");
            DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
            // The copied row then gets a new id, the task, the backup type and a link back to the
            // source user.
            DynamicObjectUtils.copy(user, backupObj);

            backupObj.set("id", backupIdMap.get(userId));
            backupObj.set("task", taskId);
            backupObj.set("backuptype", syncBackupType);
            //关联到基础资料表
            backupObj.set("user"  , user.getLong("id"));

            //重设用户的岗位信息
            DynamicObjectCollection baseEntryCol = user.getDynamicObjectCollection("entryentity");
            if(Utils.isListNotEmpty(baseEntryCol)) {
                DynamicObjectCollection entryEntityCol = backupObj.getDynamicObjectCollection("entryentity");
                // Copied entries are cleared and rebuilt so that superior and department point to
                // backup rows instead of "bos_user" rows.
                entryEntityCol.clear();
                DynamicObjectType entityType = entryEntityCol.getDynamicObjectType();
                for(DynamicObject baseEntry : baseEntryCol) {
                    DynamicObject dptEntity = new DynamicObject(entityType);
                    dptEntity.set("seq"        , baseEntry.get("seq"        ));
                    dptEntity.set("position"   , baseEntry.get("position"   ));
                    dptEntity.set("isincharge" , baseEntry.get("isincharge" ));
                    dptEntity.set("ispartjob"  , baseEntry.get("ispartjob"  ));
                    //设置用户的上级，使用备份的ID
                    //获取直接上级的开放平台用户ID
                    DynamicObject superiorObj = baseEntry.getDynamicObject("superior");
                    if(superiorObj != null) {
                        // A backup row found by the superior's openId takes priority, and
                        // backupIdMap is the fallback. For example, a superior in this call gets
                        // its new backup id, while one backed up earlier in this task and type
                        // gets that row's id. If neither is found, the superior is set to null.
                        Long superiorId = superiorOpenIdMap.get(superiorObj.getString("useropenid"));
                        if(superiorId == null) {
                            dptEntity.set("superior", backupIdMap.get(superiorObj.getLong("id")));
                        }
                        else {
                            dptEntity.set("superior", superiorId);
                        }
                    }

                    //设置为用户的备份中的组织ID
                    DynamicObject org = baseEntry.getDynamicObject("dpt");
                    if(org != null) {
                        // The department is matched by org number to the backed-up org id. An
                        // unknown number stores null.
                        dptEntity.set("dpt", orgNumberIdMap.get(org.getString("number")));
                    }

                    entryEntityCol.add(dptEntity);
                }
            }

            backupObjArr[index++] = backupObj;
        }

        // Writes the whole batch in one save call.
        SaveServiceHelper.save(backupObjArr);
    }

    /**
     * 获取用户的上级ID的备份ID
     * @param taskId 任务ID
     * @param syncBackupType 备份类型
     * @param superiorOpenIds 上级用户的OPENID集合
     * @return OPENID与备份ID的对应关系
     */
    private static Map<String, Long> getBackupSuperiorId(long taskId, String syncBackupType, List<String> superiorOpenIds) {

        Map<String, Long> superiorOpenIdMap = new HashMap<>(superiorOpenIds.size());
        // With no openIds, the query is skipped and an empty map is returned.
        if(superiorOpenIds.isEmpty()) {
            return superiorOpenIdMap;
        }

        QFilter             taskFilter = new QFilter("task"      , "=" , taskId          );
        QFilter       backupTypeFilter = new QFilter("backuptype", "=" , syncBackupType  );
        QFilter         openIdFilter = new QFilter("useropenid"  , "in", superiorOpenIds );

        QFilter[] filters = new QFilter[] { taskFilter, backupTypeFilter, openIdFilter };
        DynamicObjectCollection userObjCol = QueryServiceHelper.query("bos_yzj_user", "id,useropenid", filters);
        if(userObjCol == null || userObjCol.isEmpty()) {
            return superiorOpenIdMap;
        }

        for(DynamicObject userObj : userObjCol) {
            // If several backup rows share an openId, the last row returned overwrites the earlier
            // ones.
            superiorOpenIdMap.put(userObj.getString("useropenid"), userObj.getLong("id"));
        }

        return superiorOpenIdMap;
    }
}
