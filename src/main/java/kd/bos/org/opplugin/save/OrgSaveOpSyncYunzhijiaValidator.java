/*
 * Validates an organization save by pushing view-1 structure data to the service from
 * YzjServiceFactory, and reports every failure against its entity through the context's validator
 * handler. validate calls syncAble first, which also stores the service and handler that all later
 * methods use. sync then sends each entity's structure row down one of three paths: root orgs are
 * bound to the remote root id, rows without a fyzjorgid are created by full name, and rows with
 * one are compared and adjusted. update sends ids that the remote side does not return back into
 * add, and ids gained there are written onto the org objects.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

public class OrgSaveOpSyncYunzhijiaValidator extends AbstractOrgOpValidator{

    private static final Log logger = LogFactory.getLog(OrgSaveOpSyncYunzhijiaValidator.class);
    /**
     * Both fields stay null until syncAble returns true, so no sync path may run before it.
     */
    private IYzjOrgService yzjOrgService;
    private IOrgOpValidatorHandler validatorHandler;

    public OrgSaveOpSyncYunzhijiaValidator(OrgOpContext orgOpContext) {
        super(orgOpContext);
    }

    public void validate() {
        if (syncAble()) {
            sync();
        }
    }

    private boolean syncAble() {
        YzjConfig yzjConfig = orgOpContext.getConfigProvider().getYzjConfig();
        // Sync mode 3 is passed as a flag together with the operation option; if BaseUtils rejects
        // that combination, validate does nothing at all.
        if (!BaseUtils.isSyncToYzj((3 == yzjConfig.getSyncMode()), getOption())) {
            return false;
        }
        // 同步管理视图，或内置请求同步管理视图权限
        Map<String, String> optionVariables = getOption().getVariables();
        String isSyncAdminOrgRequiredParam = optionVariables.getOrDefault("isSyncAdminOrgRequired", Boolean.FALSE.toString());
        String importTagOfDatasource = optionVariables.getOrDefault("importtag_of_datasource", Boolean.FALSE.toString());
        // Each variable must equal the string "true" exactly. A missing variable defaults to
        // "false", and then sync happens only when the changed views include view 1.
        boolean isSyncAdminOrgRequired = Objects.equals(Boolean.TRUE.toString(), isSyncAdminOrgRequiredParam) || Objects.equals(Boolean.TRUE.toString(), importTagOfDatasource);
        if (!isSyncAdminOrgRequired) {
            // 内置请求同步管理视图权限，不判断变更视图，默认同步到云之家
            OrgChangeDataProvider changeDataProvider = orgOpContext.getChangeDataProvider();
            // 当前组织不包含管理视图变更数据，则无需同步到云之家
            boolean isIncludeAdminOrg = changeDataProvider.getChangedViewIds().contains(1L);
            if (!isIncludeAdminOrg) {
                return false;
            }
        }
        // Reached only when a sync will follow, so the service is created at most once per
        // validation.
        this.yzjOrgService = YzjServiceFactory.getOrgService(yzjConfig);
        this.validatorHandler = orgOpContext.getValidatorHandler();
        return true;
    }

    private void sync() {
        // 记录前：按组织全名排序；后：按组织云之家Id记录
        int count = dataEntities.length;
        TreeMap<String, ExtendedDataEntity> fullNameEntityMap = new TreeMap<>();
        TreeMap<String, DynamicObject> fullNameStructureMap = new TreeMap<>();
        // The count only sizes the maps; the real number of entries is often smaller, because
        // errored entities and rows outside view 1 are left out.
        Map<String, ExtendedDataEntity> yzjOrgIdEntityMap = new HashMap<>(count);
        Map<String, DynamicObject> yzjOrgIdStructureMap = new HashMap<>(count);
        // 过滤有错误信息的单据，不需要同步，选择最多一条组织结构记录
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long orgId = orgObj.getLong("id");
            // Entities that earlier validators already rejected are listed in getErrorIds and are
            // left out entirely.
            if (orgOpContext.getErrorIds().contains(orgId))
                continue;
            String yzjOrgId = orgObj.getString("fyzjorgid");
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            // Only the first matching structure row of an entity is used, because both non-root
            // branches break. The root branch continues instead, so a later view-1 row of the same
            // entity is still examined.
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                // 只同步管理视图
                if (viewObj == null || 1 != viewObj.getLong("id"))
                    continue;
                // 顶级组织单独处理
                if (structureObj.get("viewparent") == null) {
                    syncRootOrg(dataEntity, yzjOrgId);
                    continue;
                }
                // A blank id (null, empty or whitespace) means the org has no remote counterpart
                // yet, so it is keyed by full name for creation. If two entities share a full
                // name, only the last one is kept.
                if (StringUtils.isBlank(yzjOrgId)) {
                    String fullName = structureObj.getString("fullname");
                    fullNameEntityMap.put(fullName, dataEntity);
                    fullNameStructureMap.put(fullName, structureObj);
                    break;
                }
                // If two entities share a fyzjorgid, only the last one is kept and updated.
                yzjOrgIdEntityMap.put(yzjOrgId, dataEntity);
                yzjOrgIdStructureMap.put(yzjOrgId, structureObj);
                break;
            }
        }
        // 执行同步
        add(fullNameEntityMap, fullNameStructureMap);
        // add runs before update, and update may call add again for ids that the remote side does
        // not return.
        update(yzjOrgIdEntityMap, yzjOrgIdStructureMap);
    }

    /**
     * Binds a root org to the remote root id. A blank remote root id is an error, and an id that
     * already matches needs nothing. If another local org holds the remote root id, it is passed
     * over silently when isRootOrg(1L, id) holds for that org; otherwise an error names that org.
     * If no org holds it, the id is written onto this entity.
     */
    private void syncRootOrg(ExtendedDataEntity dataEntity, String yzjOrgId) {
        String yzjRootOrgId = yzjOrgService.getRootOrgId();
        if (StringUtils.isBlank(yzjRootOrgId)) {
            validatorHandler.handle(dataEntity, ResManager.getKDString("BosOrgFormplugin_16", "bos-org-formplugin"));
            return;
        }
        if (Objects.equals(yzjRootOrgId, yzjOrgId))
            return;
        QFilter[] filters = {new QFilter("fyzjorgid", "=", yzjRootOrgId)};
        // queryOne examines a single holder of the id, even if more than one org stores it.
        DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id,name", filters);
        if (orgObj != null) {
            if (OrgUnitServiceHelper.isRootOrg(1L, orgObj.getLong("id")))
                return;
            validatorHandler.handle(dataEntity, ResManager.getKDString("BosOrgFormplugin_18", "bos-org-formplugin",
                    orgObj.getString("name")));
            return;
        }
        fillYzjOrgId(dataEntity, yzjRootOrgId);
    }

    /**
     * Creates remote orgs for entities keyed by full name. fillExistsYzjOrgId removes entities
     * from the map that are already matched remotely, which is why the map is checked for
     * emptiness twice. After yzjOrgService.add, each param is matched back to its entity by full
     * name. On success the returned id is written onto the entity; on failure the param's message
     * is reported.
     */
    private void add(TreeMap<String, ExtendedDataEntity> fullNameEntityMap, TreeMap<String, DynamicObject> fullNameStructureMap) {
        // Logged before the empty check, so an empty key set is logged as well.
        logger.info("【组织保存操作】执行同步新增组织到云之家：" + fullNameEntityMap.keySet());
        if (fullNameEntityMap.isEmpty())
            return;
        // 处理已存在的组织数据
        fillExistsYzjOrgId(fullNameEntityMap, fullNameStructureMap);
        if (fullNameEntityMap.isEmpty())
            return;
        List<YzjOrgParam> fullNameOrgParamList = getSyncOrgParamList(fullNameEntityMap, true, fullNameStructureMap);
        yzjOrgService.add(fullNameOrgParamList);
        for (YzjOrgParam yzjOrgParam : fullNameOrgParamList) {
            ExtendedDataEntity dataEntity = fullNameEntityMap.get(yzjOrgParam.getFullname());
            // A param whose full name has no entry in the map has no entity to update or blame, so
            // it is skipped.
            if (dataEntity == null)
                continue;
            if (yzjOrgParam.isSuccess()) {
                fillYzjOrgId(dataEntity, yzjOrgParam.getYzjOrgId());
                continue;
            }
            addSyncError(dataEntity, yzjOrgParam);
        }
        logger.info("【组织保存操作】执行同步新增组织到云之家");
    }

    /**
     * Sets the id and marks fyzjimorted as "1". The old-to-new change is recorded only for orgs
     * loaded from the database; new orgs record no change.
     */
    private void fillYzjOrgId(ExtendedDataEntity dataEntity, String yzjOrgId) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        String oldYzjOrgId = orgObj.getString("fyzjorgid");
        orgObj.set("fyzjorgid", yzjOrgId);
        orgObj.set("fyzjimorted", "1");
        // 变更数据提供器记录组织云之家Id变更
        if (orgObj.getDataEntityState().getFromDatabase()) {
            orgOpContext.getChangeDataProvider().putOrgChangeData(orgObj.getLong("id"), "fyzjorgid", oldYzjOrgId, yzjOrgId);
        }
    }

    /**
     * Looks up remote orgs by full name and links them back through the chain remote id, then
     * department, then full name, then entity. A match that a loaded local org already holds is
     * taken out of creation and rejected with M00179, which names that org's number. Any other
     * match has the remote id set on fyzjorgid directly, without fyzjimorted or change recording,
     * and is removed so that add does not create it again.
     */
    private void fillExistsYzjOrgId(TreeMap<String, ExtendedDataEntity> fullNameEntityMap, TreeMap<String, DynamicObject> fullNameStructureMap) {
        List<YzjOrgParam> fullNameOrgParamList = getSyncOrgParamList(fullNameEntityMap, true, fullNameStructureMap);
        List<Map<String, Object>> yzjOrgList = yzjOrgService.getByFullname(1, fullNameOrgParamList);
        // An empty or missing lookup result leaves the map unchanged, so every entity goes on to
        // creation.
        if (CollectionUtils.isEmpty(yzjOrgList))
            return;
        Map<String, String> departmentFullNameMap = new HashMap<>(fullNameOrgParamList.size());
        for (YzjOrgParam yzjOrgParam : fullNameOrgParamList) {
            // Uses the department that each param carries after getByFullname, to turn the
            // returned rows back into full names.
            departmentFullNameMap.put(yzjOrgParam.getDepartment(), yzjOrgParam.getFullname());
        }
        Map<String, String> departmentYzjOrgIdMap = new HashMap<>(yzjOrgList.size());
        Map<String, String> yzjOrgIdDepartmentMap = new HashMap<>(yzjOrgList.size());
        for (Map<String, Object> dataMap : yzjOrgList) {
            String department = String.valueOf(dataMap.get("department"));
            String yzjOrgId = String.valueOf(dataMap.get("id"));
            departmentYzjOrgIdMap.put(department, yzjOrgId);
            yzjOrgIdDepartmentMap.put(yzjOrgId, department);
        }
        QFilter yzjOrgIdFilter = new QFilter("fyzjorgid", "in", yzjOrgIdDepartmentMap.keySet());
        QFilter[] filters = {yzjOrgIdFilter};
        // The result is keyed by primary key, and only the values are used.
        Map<Object, DynamicObject> existsOrgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number,fyzjorgid", filters);
        if (!CollectionUtils.isEmpty(existsOrgObjMap)) {
            for (Map.Entry<Object, DynamicObject> orgEntry : existsOrgObjMap.entrySet()) {
                DynamicObject orgObj = orgEntry.getValue();
                String yzjOrgId = orgObj.getString("fyzjorgid");
                if (yzjOrgId == null)
                    continue;
                String department = yzjOrgIdDepartmentMap.get(yzjOrgId);
                String fullName = departmentFullNameMap.get(department);
                if (fullName == null)
                    continue;
                ExtendedDataEntity dataEntity = fullNameEntityMap.remove(fullName);
                // Another match may already have removed this full name, so a second hit on it is
                // ignored.
                if (dataEntity == null)
                    continue;
                validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00179", orgObj.getString("number")));
                departmentYzjOrgIdMap.remove(department);
            }
        }
        if (departmentYzjOrgIdMap.isEmpty())
            return;
        for (Map.Entry<String, String> entry : departmentYzjOrgIdMap.entrySet()) {
            String fullName = departmentFullNameMap.get(entry.getKey());
            if (fullName == null)
                continue;
            ExtendedDataEntity dataEntity = fullNameEntityMap.remove(fullName);
            // Entities rejected in the first loop are no longer in fullNameEntityMap, so they are
            // skipped here.
            if (dataEntity == null)
                continue;
            DynamicObject orgObj = dataEntity.getDataEntity();
            orgObj.set("fyzjorgid", entry.getValue());
        }
    }

    /**
     * Builds one param per entry, in the map's iteration order, which is sorted full-name order
     * for the TreeMaps. With isFullName the param gets the full name, and the structure row's
     * sortnumber when the config syncs sort numbers. Otherwise the param gets only the entity's
     * current fyzjorgid, and fullNameStructureMap is not read and may be null.
     */
    private List<YzjOrgParam> getSyncOrgParamList(Map<String, ExtendedDataEntity> entityMap, boolean isFullName,
                                                  TreeMap<String, DynamicObject> fullNameStructureMap) {
        List<YzjOrgParam> fullNameOrgParamList = new ArrayList<>(entityMap.size());
        for (Map.Entry<String, ExtendedDataEntity> entry : entityMap.entrySet()) {
            // 构造同步参数：按组织全名或按组织云之家Id
            YzjOrgParam yzjOrgParam = new YzjOrgParam();
            if (isFullName) {
                String fullName = entry.getKey();
                yzjOrgParam.setFullname(fullName);
                DynamicObject structureObj = fullNameStructureMap.get(fullName);
                yzjOrgParam.setSortCode(yzjOrgService.getConfig().isSyncOrgSortNumberToYzj() ?
                        structureObj.getString("sortnumber") : null);
            } else {
                yzjOrgParam.setYzjOrgId(entry.getValue().getDataEntity().getString("fyzjorgid"));
            }
            fullNameOrgParamList.add(yzjOrgParam);
        }
        return fullNameOrgParamList;
    }

    /**
     * Fetches the remote orgs for the given ids and compares each one with local data: parent id,
     * sort number ("weights") and name. Each returned row removes its id from
     * yzjOrgIdStructureMap, so the ids left over were not returned. For example, local ids {A, B}
     * with only A returned leave B, which is then re-created by its full name through add.
     */
    private void update(Map<String, ExtendedDataEntity> yzjOrgIdEntityMap, Map<String, DynamicObject> yzjOrgIdStructureMap) {
        logger.info("【组织保存操作】执行同步更新组织到云之家：" + yzjOrgIdEntityMap.keySet());
        if (yzjOrgIdEntityMap.isEmpty())
            return;
        // 匹配云之家组织数据
        List<YzjOrgParam> orgParamList = getSyncOrgParamList(yzjOrgIdEntityMap, false, null);
        List<Map<String, Object>> yzjOrgList = yzjOrgService.get(0, orgParamList);
        // 记录调整上级、序号、名称依赖的参数
        List<YzjOrgParam> newParentParamList = new ArrayList<>(orgParamList.size());
        List<YzjOrgParam> newSortNumberParamList = new ArrayList<>(orgParamList.size());
        List<YzjOrgParam> newNameParamList = new ArrayList<>(orgParamList.size());
        for (Map<String, Object> yzjOrgMap : yzjOrgList) {
            String yzjOrgId = String.valueOf(yzjOrgMap.get("id"));
            // String.valueOf turns a missing parentId into the text "null", and that text is then
            // compared or stored.
            String yzjParentId = String.valueOf(yzjOrgMap.get("parentId"));
            DynamicObject structureObj = yzjOrgIdStructureMap.remove(yzjOrgId);
            // 管理视图
            if (structureObj != null) {
                String currentYzjParentId = structureObj.getString("yzjparentorgid");
                // A blank local parent id is filled in from the remote data rather than producing
                // a move. A different non-blank one queues a move to the local parent.
                if (StringUtils.isBlank(currentYzjParentId)) {
                    // 本地未记录云之家上级组织Id，以云之家数据回填
                    structureObj.set("yzjparentorgid", yzjParentId);
                } else if (!currentYzjParentId.equals(yzjParentId)) {
                    YzjOrgParam yzjOrgParam = new YzjOrgParam();
                    yzjOrgParam.setYzjOrgId(yzjOrgId);
                    yzjOrgParam.setMoveToYzjOrgId(currentYzjParentId);
                    newParentParamList.add(yzjOrgParam);
                }
                String yzjSortNumber = yzjOrgMap.get("weights").toString();
                String currentSortNumber = structureObj.getString("sortnumber");
                // Sort-number differences are always queued, but they are sent only when the
                // config enables sort-number sync.
                if (!currentSortNumber.equals(yzjSortNumber)) {
                    YzjOrgParam yzjOrgParam = new YzjOrgParam();
                    yzjOrgParam.setYzjOrgId(yzjOrgId);
                    yzjOrgParam.setSortCode(currentSortNumber);
                    newSortNumberParamList.add(yzjOrgParam);
                }
            }
            // 比较组织名称
            ExtendedDataEntity dataEntity = yzjOrgIdEntityMap.get(yzjOrgId);
            if (dataEntity == null)
                continue;
            String yzjOrgName = String.valueOf(yzjOrgMap.get("name"));
            DynamicObject orgObj = dataEntity.getDataEntity();
            String name = orgObj.getString("name");
            if (!yzjOrgName.equals(name)) {
                YzjOrgParam yzjOrgParam = new YzjOrgParam();
                yzjOrgParam.setYzjOrgId(yzjOrgId);
                yzjOrgParam.setName(name);
                newNameParamList.add(yzjOrgParam);
            }
        }
        // 调整云之家组织数据
        adjustYzjOrgs(yzjOrgIdEntityMap, newParentParamList, newSortNumberParamList, newNameParamList);
        // 云之家没有的组织记录
        if (!yzjOrgIdStructureMap.isEmpty()) {
            // 按组织全名排序
            TreeMap<String, ExtendedDataEntity> fullNameEntityMap = new TreeMap<>();
            TreeMap<String, DynamicObject> fullNameStructureMap = new TreeMap<>();
            // Re-keys the ids that were not returned by their structure row's full name, so add
            // creates them in sorted order.
            for (Map.Entry<String, DynamicObject> entry : yzjOrgIdStructureMap.entrySet()) {
                String yzjOrgId = entry.getKey();
                DynamicObject structureObj = entry.getValue();
                String fullName = structureObj.getString("fullname");
                fullNameEntityMap.put(fullName, yzjOrgIdEntityMap.get(yzjOrgId));
                fullNameStructureMap.put(fullName, structureObj);
            }
            add(fullNameEntityMap, fullNameStructureMap);
        }
    }

    /**
     * Sends the queued adjustments in a fixed order: moves, then names, then sort numbers when the
     * config allows them. Each service call marks success on each param, and failed params are
     * traced back to their entity by fyzjorgid and reported.
     */
    private void adjustYzjOrgs(Map<String, ExtendedDataEntity> yzjOrgIdEntityMap, List<YzjOrgParam> newParentParamList,
                               List<YzjOrgParam> newSortNumberParamList, List<YzjOrgParam> newNameParamList) {
        // 处理组织结构变更数据
        yzjOrgService.move(newParentParamList);
        for (YzjOrgParam yzjOrgParam : newParentParamList) {
            if (!yzjOrgParam.isSuccess()) {
                addSyncError(yzjOrgIdEntityMap.get(yzjOrgParam.getYzjOrgId()), yzjOrgParam);
            }
        }
        // 处理名称变更数据
        yzjOrgService.updateNameById(newNameParamList);
        for (YzjOrgParam yzjOrgParam : newNameParamList) {
            if (!yzjOrgParam.isSuccess()) {
                addSyncError(yzjOrgIdEntityMap.get(yzjOrgParam.getYzjOrgId()), yzjOrgParam);
            }
        }
        if (yzjOrgService.getConfig().isSyncOrgSortNumberToYzj()) {
            // 处理序号变更数据
            yzjOrgService.updateWeightById(newSortNumberParamList);
            for (YzjOrgParam yzjOrgParam : newSortNumberParamList) {
                if (!yzjOrgParam.isSuccess()) {
                    addSyncError(yzjOrgIdEntityMap.get(yzjOrgParam.getYzjOrgId()), yzjOrgParam);
                }
            }
        }
    }

    /**
     * Reports one remote failure as message M00123, carrying the message the service set on the
     * param.
     */
    private void addSyncError(ExtendedDataEntity dataEntity, YzjOrgParam yzjOrgParam) {
        validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00123", yzjOrgParam.getMsg()));
    }
}
