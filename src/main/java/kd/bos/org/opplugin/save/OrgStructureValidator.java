/*
 * Validates the per-view organization structure entries held in an OrgOpContext before they are
 * saved, and reports every violation through the context's validator handler instead of throwing.
 * validate() walks each view's sorted org map twice. The first pass checks root rules in
 * single-root mode. The second pass runs validateStructure on each entry, which checks parent,
 * level, full name, freeze, control unit, enable, status and the view-17 corporation rules, then
 * recurses into the entry's "children". During that walk, candidates for the full-name duplicate
 * check are gathered into a view-to-parent-to-entities map and checked in one batch afterwards.
 * Biz-freeze deletions and sub-structure field lengths are checked after that, and sort numbers
 * for orgs loaded from the database are set last. When validateAndSave is true, orgs already in
 * the context's error ids are skipped, and the level, enable and status checks are turned off.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.OrgOperationUtils;
import kd.bos.org.opplugin.common.OrgFieldLengthValidator;
import kd.bos.org.opplugin.common.OrgFullNameValidator;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织结构校验器
 */
public class OrgStructureValidator {
    private static final Log logger = LogFactory.getLog(OrgStructureValidator.class);

    /**
     * Shared source of configuration (multi-root mode), the data provider (root org id, view
     * objects), error ids, operation key and change data; all checks read it and nothing here
     * replaces it.
     */
    private final OrgOpContext orgOpContext;

    /**
     * Org id to entity being validated, taken from the context; each org map's "id" is looked up
     * here, and an entity is the target of each handler message.
     */
    private final Map<Long, ExtendedDataEntity> dataEntityMap;

    /**
     * True narrows the work: orgs already marked as errors are not walked, level/enable/status
     * checks return early, and existing orgs are full-name checked only when their name, parent or
     * view membership changed.
     */
    private final boolean validateAndSave;

    /**
     * Receives every failure as (entity, message); none of the checks stop the remaining ones
     * except by returning early within a single method.
     */
    private final IOrgOpValidatorHandler validatorHandler;

    /**
     * Per-org change records, looked up by org id, view id, change type ("add", "delete") and
     * property name such as "viewparent", "isfreeze" or "isctrlunit".
     */
    private final OrgChangeDataProvider changeDataProvider;

    private final OrgFullNameValidator orgFullNameValidator;

    private final OrgFieldLengthValidator orgFieldLengthValidator;

    public OrgStructureValidator(OrgOpContext orgOpContext, boolean validateAndSave) {
        this.orgOpContext = orgOpContext;
        this.validateAndSave = validateAndSave;
        this.validatorHandler = this.orgOpContext.getValidatorHandler();
        this.changeDataProvider = this.orgOpContext.getChangeDataProvider();
        this.dataEntityMap = this.orgOpContext.getDataEntityMap();
        // One instance serves both the per-node check in validateStructure and the batch checks at
        // the end of validate, so whatever it records per node is available to the batch calls.
        this.orgFullNameValidator = new OrgFullNameValidator(orgOpContext, true);
        this.orgFieldLengthValidator = new OrgFieldLengthValidator(this.orgOpContext);
    }

    /**
     * 对组织结构数据进行校验
     */
    public void validate() {
        // View id to ordered entries; each entry map carries "id", "parentId", "structure",
        // "structure.viewparent" and optionally "children". Only the top level is iterated here,
        // and children are reached by recursion.
        Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = this.orgOpContext.getViewSortedOrgMap();
        Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap = new HashMap<>(64);
        for (Map.Entry<Long, Map<Object, Map<String, Object>>> viewEntry : viewSortedOrgMap.entrySet()) {
            Long viewId = viewEntry.getKey();
            Map<Object, Map<String, Object>> sortedOrgMap = viewEntry.getValue();
            for (Map.Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
                Map<String, Object> orgMap = orgEntry.getValue();
                // A parentId of 0 marks a root in that view; the unboxing cast requires every
                // entry to carry a non-null Long.
                long parentId = (Long) orgMap.get("parentId");
                if (parentId == 0) {
                    viewRootOrgMap.computeIfAbsent(viewId, v -> new HashMap<>(64))
                            .put(orgEntry.getKey(), orgMap);
                } else if (!this.orgOpContext.getConfigProvider().isMultiRoot()) {
                    long id = (Long) orgMap.get("id");
                    validateDefaultRootOrg(dataEntityMap.get(id), viewId, id);
                }
            }
        }
        // Root replacement and root deletion rules exist only in single-root mode; with multiple
        // roots any number of parentless orgs is allowed.
        if (!this.orgOpContext.getConfigProvider().isMultiRoot()) {
            validateRootOrg(viewRootOrgMap);
        }
        // TreeMap keeps view ids in ascending order when the batch full-name check iterates it; it
        // is filled only from top-level entries, because children get null.
        Map<Long, Map<Long, List<ExtendedDataEntity>>> checkFullNameViewParentOrgMap = new TreeMap<>();
        for (Map.Entry<Long, Map<Object, Map<String, Object>>> viewEntry : viewSortedOrgMap.entrySet()) {
            Long viewId = viewEntry.getKey();
            Map<Object, Map<String, Object>> sortedOrgMap = viewEntry.getValue();
            // A fresh name map per view, shared by that view's top-level siblings; each child
            // group gets its own map in validateSubOrg.
            Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap = new HashMap<>(sortedOrgMap.size());
            for (Map.Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
                Map<String, Object> orgMap = orgEntry.getValue();
                validateStructure(viewId, orgMap, parentLangNameOrgMap, checkFullNameViewParentOrgMap);
            }
        }
        // Must run after the walk, because the candidate map is only complete once every top-level
        // entry has gone through filterNeedToCheckFullNameOrg and validateCorporationView.
        orgFullNameValidator.validate(checkFullNameViewParentOrgMap);
        orgFullNameValidator.validateAfterDelete();
        validateBizFreeze();
        orgFieldLengthValidator.validateSubStructureField();
        // Runs last, after every check has been reported, and sets sort numbers on the structure
        // rows of existing orgs.
        setSortCode();
    }

    /**
     * 设置排序号
     */
    private void setSortCode() {
        for (ExtendedDataEntity dataEntity : this.dataEntityMap.values()) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            // New orgs are skipped; only orgs loaded from the database get sort numbers here, one
            // call per structure row with that row's view.
            if (!orgObj.getDataEntityState().getFromDatabase()) {
                continue;
            }
            DynamicObjectCollection structureObjs = orgObj.getDynamicObjectCollection("structure");
            for (DynamicObject structureObj : structureObjs) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                OrgOperationUtils.setSortNumber(orgObj, structureObj, viewObj);
            }
        }
    }

    /**
     * 按照视图来校验结构，包括父组织、全称、失效、控制单元、结构可用性、状态和法人视图，并递归校验下级组织
     *
     * @param viewId 视图ID
     * @param orgMap 组织和组织结构Map
     */
    private void validateStructure(long viewId, Map<String, Object> orgMap, Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap, final Map<Long, Map<Long, List<ExtendedDataEntity>>> checkFullNameViewParentOrgMap) {
        Object id = orgMap.get("id");
        // In validate-and-save mode an org that already failed is not checked again, and neither
        // is its subtree, because the recursion into children happens at the end of this method.
        if (this.validateAndSave && this.orgOpContext.getErrorIds().contains(id)) {
            return;
        }
        ExtendedDataEntity dataEntity = this.dataEntityMap.get(id);
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        long parentId = (Long) orgMap.get("parentId");
        DynamicObject parentStructObj = (DynamicObject) orgMap.get("structure.viewparent");
        // 筛选需要校验全称重复的组织
        filterNeedToCheckFullNameOrg(dataEntity, checkFullNameViewParentOrgMap, viewId, parentStructObj, orgMap);
        validateParent(dataEntity, viewId, orgMap, parentStructObj);
        orgFullNameValidator.validate(dataEntity, viewId, parentLangNameOrgMap, parentId);
        validateFreeze(dataEntity, viewId);
        validateCtrlUnit(dataEntity, viewId, orgMap);
        validateEnable(dataEntity, orgMap);
        validateStatus(dataEntity, orgMap);
        validateCorporationView(viewId, dataEntity, structureObj, checkFullNameViewParentOrgMap);

        // Depth-first: the node's own checks come first, then each child is checked, and each
        // child recurses into its own children.
        validateSubOrg(viewId, orgMap);
    }

    private void filterNeedToCheckFullNameOrg(final ExtendedDataEntity dataEntity, final Map<Long, Map<Long, List<ExtendedDataEntity>>> checkFullNameViewParentOrgMap, long viewId, final DynamicObject parentStructObj, final Map<String, Object> orgMap) {
        // Null is passed for every recursion level below the top, so only top-level entries become
        // full-name candidates here.
        if (checkFullNameViewParentOrgMap == null) {
            return;
        }
        if (this.orgOpContext.getConfigProvider().isMultiRoot()) {
            // 多根时不限制父结构
        } else {
            // In single-root mode a candidate needs a parent structure that already exists in the
            // database; parentless or newly created parents are left out of the batch check.
            if (parentStructObj == null || !parentStructObj.getDataEntityState().getFromDatabase()) {
                // 单根时，父结构不存在或为新增则跳过
                return;
            }
        }
        boolean checkNameDuplicate;
        // Without validateAndSave every candidate is checked. With it, an existing org is checked
        // only if its name changed, its viewparent changed in this view, or a structure was added
        // for this view; a new org is always checked.
        if (this.validateAndSave) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long id = orgObj.getLong("id");
            if (orgObj.getDataEntityState().getFromDatabase()) {
                OrgChangeData changeData = changeDataProvider.getOrgProperty(id, "name");
                if (changeData == null) {
                    changeData = changeDataProvider.getStructureProperty(id, viewId, "viewparent");
                }
                checkNameDuplicate = changeData != null;
                if (!checkNameDuplicate) {
                    Map<Long, Map<String, OrgChangeData>> viewChangeData = changeDataProvider.getViewChangeData(id,
                            "add");
                    checkNameDuplicate = viewChangeData.containsKey(viewId);
                }
            } else {
                // 新增记录需要校验名称是否重复
                checkNameDuplicate = true;
            }
        } else {
            checkNameDuplicate = true;
        }
        if (checkNameDuplicate) {
            // Groups candidates as view, then parentId, then list; for example, org 5 under parent
            // 3 in view 1 yields {1: {3: [org 5]}}.
            Map<Long, List<ExtendedDataEntity>> parentOrgMap = checkFullNameViewParentOrgMap.computeIfAbsent(viewId, k -> new HashMap<>(64));
            long parentId = (Long) orgMap.get("parentId");
            List<ExtendedDataEntity> orgObjList = parentOrgMap.computeIfAbsent(parentId, k -> new ArrayList<>(64));
            orgObjList.add(dataEntity);
        }
    }

    private void validateSubOrg(long viewId, Map<String, Object> orgMap) {
        Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgMap.get("children");
        // A leaf has no "children" map or an empty one, and recursion stops there.
        if (CollectionUtils.isEmpty(childrenMap)) {
            return;
        }
        // One name map per parent, shared by all its direct children, so the full-name validator
        // sees each sibling group separately.
        Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap = new HashMap<>(childrenMap.size());
        for (Map.Entry<Object, Map<String, Object>> subOrgEntry : childrenMap.entrySet()) {
            Map<String, Object> subOrgMap = subOrgEntry.getValue();
            // The null candidate map keeps descendants out of the batch full-name check.
            this.validateStructure(viewId, subOrgMap, parentLangNameOrgMap, null);
        }
    }

    /**
     * 校验默认根组织，不可设置上级组织
     *
     * @param dataEntity 组织
     * @param viewId     视图ID
     * @param orgId      组织ID
     */
    private void validateDefaultRootOrg(ExtendedDataEntity dataEntity, long viewId, long orgId) {
        // Only the configured root org is checked; every other org may have a parent.
        if (this.orgOpContext.getDataProvider().getRootOrgId() != orgId) {
            return;
        }
        // The reset-root operation is exempt because it is the operation that moves the root.
        if (OrgChangeType.RESETROOT.getChangeType().equals(this.orgOpContext.getOperationKey())) {
            return;
        }
        // Views 1 and 15 each get their own message (M00098, M00097); a parent on the root in any
        // other view is not reported.
        if (1L == viewId) {
            this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00098"));
        } else if (15L == viewId) {
            this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00097"));
        }
    }

    /**
     * 单根模式下校验各视图的根组织是否被替换或删除
     *
     * @param viewRootOrgMap 视图ID和根组织Map
     */
    private void validateRootOrg(Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap) {
        logger.info("【组织保存操作】执行根组织校验：" + viewRootOrgMap);
        // Deleted roots are checked first and always run, even when no view got a new root in this
        // batch; the result is reused when comparing old and new roots.
        Map<Long, Long> deletedRootOrgMap = validateDeleteRootOrg(viewRootOrgMap);
        if (viewRootOrgMap.isEmpty()) {
            return;
        }
        // Loads the current persisted root (parent 0, level 1) of every view that has a root entry
        // in this batch.
        QFilter viewFilter = new QFilter("view", "in", viewRootOrgMap.keySet());
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        QFilter levelFilter = new QFilter("level", "=", 1);
        QFilter[] filters = new QFilter[]{viewFilter, parentFilter, levelFilter};
        String selectProps = "org,org.name name,view,view.name";
        // The DataSet is closed by try-with-resources; each row is one existing root, compared
        // against that view's new roots.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgStructureValidator.validateRootOrg.query",
                "bos_org_structure", selectProps, filters, "view")) {
            for (Row row : dataSet) {
                validateRootOrg(viewRootOrgMap, deletedRootOrgMap, row);
            }
        }
    }

    private Map<Long, Long> validateDeleteRootOrg(Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap) {
        Map<Long, List<Long>> allDeletedViewOrgMap = new HashMap<>(64);
        Map<Long, Long> deletedRootOrgMap = new HashMap<>(64);
        filterDeletedOrgFromView(allDeletedViewOrgMap, deletedRootOrgMap);
        for (Map.Entry<Long, Long> viewEntry : deletedRootOrgMap.entrySet()) {
            Long viewId = viewEntry.getKey();
            // When the batch also supplies a root for the view, the deletion is handled as a
            // replacement in validateRootOrg instead.
            if (viewRootOrgMap.containsKey(viewId)) {
                // 有更改根组织
                continue;
            }
            // The check looks for structures in the view other than those deleted in this batch.
            // For example, if root 10 and org 11 are deleted from view 2 while org 12 stays, the
            // query finds 12 and the deletion is rejected.
            QFilter viewFilter = new QFilter("view", "=", viewId);
            List<Long> orgIds = allDeletedViewOrgMap.get(viewId);
            if (!CollectionUtils.isEmpty(orgIds)) {
                QFilter orgFilter = new QFilter("org", "not in", orgIds);
                viewFilter = viewFilter.and(orgFilter);
            }
            QFilter[] filters = new QFilter[]{viewFilter};
            if (QueryServiceHelper.exists("bos_org_structure", filters)) {
                DynamicObject viewObj = orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewId);
                // Falls back to the view id as text when the view object is not loaded.
                String viewName = viewObj == null ? Long.toString(viewId) : viewObj.getString("name");
                // The error is attached to the deleted root's own entity.
                this.validatorHandler.handle(dataEntityMap.get(viewEntry.getValue()),
                        OrgMessage.getMessage("M00226", new Object[]{viewName}));
            }
        }
        return deletedRootOrgMap;
    }

    private void filterDeletedOrgFromView(Map<Long, List<Long>> allDeletedViewOrgMap, Map<Long, Long> deletedRootOrgMap) {
        // Change data is keyed org id, then section ("structure"), then change type ("delete"),
        // then view id, then property name, ending in the change record.
        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = this.changeDataProvider.getData();
        for (Map.Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> orgEntry : data.entrySet()) {
            Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = orgEntry.getValue().get("structure");
            if (structureMap == null) {
                continue;
            }
            Map<Long, Map<String, OrgChangeData>> deleteMap = structureMap.get("delete");
            if (deleteMap == null) {
                continue;
            }
            for (Map.Entry<Long, Map<String, OrgChangeData>> viewEntry : deleteMap.entrySet()) {
                // Every org deleted from a view is listed under that view, so the existence query
                // can exclude them all.
                allDeletedViewOrgMap.computeIfAbsent(viewEntry.getKey(), v -> new ArrayList<>(data.size()))
                        .add(orgEntry.getKey());
                OrgChangeData orgChangeData = viewEntry.getValue().get("viewparent");
                // A deleted structure whose "viewparent" change has a new value equal to Long 0 is
                // taken as that view's deleted root; a later org of the same view overwrites the
                // entry.
                if (orgChangeData != null && Objects.equals(0L, orgChangeData.getNewValue())) {
                    deletedRootOrgMap.put(viewEntry.getKey(), orgEntry.getKey());
                }
            }
        }
    }

    /**
     * 校验视图中新的根组织是否替换了原根组织，原根组织已变更时记录根组织变更
     */
    private void validateRootOrg(Map<Long, Map<Object, Map<String, Object>>> viewRootOrgMap, Map<Long, Long> deletedRootOrgMap, Row row) {
        Long viewId = row.getLong("view");
        Long oldRootOrgId = row.getLong("org");
        boolean isRootOrgChanged = isRootOrgChanged(deletedRootOrgMap, oldRootOrgId, viewId);
        // Never null, because the query filtered on exactly the keys of viewRootOrgMap.
        Map<Object, Map<String, Object>> rootOrgMap = viewRootOrgMap.get(viewId);
        for (Map.Entry<Object, Map<String, Object>> orgEntry : rootOrgMap.entrySet()) {
            Map<String, Object> orgMap = orgEntry.getValue();
            long newRootOrgId = (Long) orgMap.get("id");
            // The existing root that is also present in the batch is not a replacement.
            if (newRootOrgId == oldRootOrgId) {
                continue;
            }
            // A new root is accepted only when the old root is being deleted or moved under a
            // parent; the pair is then recorded as a root change. Otherwise the new root is
            // rejected with M00132 naming the view.
            if (isRootOrgChanged) {
                orgOpContext.getChangeDataProvider().getRootChangeDataList()
                        .add(new OrgChangeData(oldRootOrgId, Long.valueOf(newRootOrgId)));
            } else {
                ExtendedDataEntity dataEntity = dataEntityMap.get(newRootOrgId);
                this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00132",
                        new Object[]{row.getString("view.name")}));
            }
        }
    }

    private boolean isRootOrgChanged(Map<Long, Long> deletedRootOrgMap, long rootOrgId, long viewId) {
        // True when this view's deleted root (from filterDeletedOrgFromView) is this old root.
        if (Objects.equals(rootOrgId, deletedRootOrgMap.get(viewId))) {
            return true;
        }
        OrgChangeData parentData = this.changeDataProvider.getStructureProperty(rootOrgId, viewId,
                "viewparent");
        if (parentData == null) {
            return false;
        }
        // The old root counts as moved only when its new viewparent is a positive id; a change
        // back to 0 keeps it a root.
        return (Long) parentData.getNewValue() > 0L;
    }

    /**
     * 校验组织结构的父结构是否已存在、父子结构关系是否合法
     *
     * @param dataEntity      组织
     * @param viewId          视图ID
     * @param orgMap          组织和组织结构Map
     * @param parentStructObj 父组织结构
     */
    private void validateParent(ExtendedDataEntity dataEntity, Long viewId, Map<String, Object> orgMap,
                                DynamicObject parentStructObj) {
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        if (viewObj == null) {
            // If the structure row carries no view, the view is taken from the data provider; if
            // it is still unknown, no parent checks run.
            viewObj = this.orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewId);
            if (viewObj == null) {
                return;
            }
        }
        // The level is checked against the parent structure from the org map, and checked again
        // below on whichever branch applies; in validate-and-save mode all of these calls return
        // at once.
        validateLevel(dataEntity, viewObj, structureObj, parentStructObj);
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        // Without a viewparent the org is a root in this view, so only level 1 is enforced and the
        // parent checks are skipped.
        if (parentObj == null) {
            validateLevel(dataEntity, viewObj, structureObj, null);
            return;
        }
        // A viewparent is set but no structure for it exists in this view; view 17 uses its own
        // resource string, and every other view uses M00164.
        if (parentStructObj == null) {
            if (17L == viewId) {
                this.validatorHandler.handle(dataEntity, ResManager.getKDString("BosOrgFormplugin_68",
                        "bos-org-formplugin", new Object[]{parentObj.getString("name"),
                                viewObj.getString("name")}));
            } else {
                this.validatorHandler.handle(dataEntity,
                        OrgMessage.getMessage("M00164", new Object[]{parentObj.getString("name"),
                                viewObj.getString("name")}));
            }
            return;
        }
        validateLevel(dataEntity, viewObj, structureObj, parentStructObj);
        // In view 1 only, a non-frozen org may not sit under a frozen parent.
        if (1L == viewId && !structureObj.getBoolean("isfreeze")
                && parentStructObj.getBoolean("isfreeze")) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00167", new Object[]{viewObj.getString("name")}));
            return;
        }
        validateParent(structureObj, parentStructObj, viewObj, dataEntity);
    }

    /**
     * 校验结构层级是否等于父结构层级加一
     */
    private void validateLevel(ExtendedDataEntity dataEntity, DynamicObject viewObj, DynamicObject structureObj,
                               DynamicObject parentStructObj) {
        if (this.validateAndSave) {
            return;
        }
        int level = structureObj.getInt("level");
        // The expected level is 1 for a root and the parent's level plus 1 otherwise; for example,
        // a parent at level 2 means the child must be at level 3.
        int correctLevel = 1;
        if (parentStructObj != null) {
            correctLevel += parentStructObj.getInt("level");
        }
        if (level != correctLevel) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00210", new Object[]{viewObj.getString("name"), level, correctLevel}));
        }
    }

    /**
     * 校验组织结构的父子结构
     *
     * @param structureObj    组织结构
     * @param parentStructObj 父组织结构
     * @param viewObj         视图
     * @param dataEntity      当前组织
     */
    private void validateParent(DynamicObject structureObj, DynamicObject parentStructObj, DynamicObject viewObj, ExtendedDataEntity dataEntity) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        String longNumber = structureObj.getString("longnumber");
        // A blank long number cannot be tested for cycles, so it is reported and the remaining
        // checks are skipped.
        if (StringUtils.isBlank(longNumber)) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00169", new Object[]{orgObj.getString("name")}));
            return;
        }
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        if (parentObj == null) {
            return;
        }
        long id = orgObj.getLong("id");
        long parentId = parentObj.getLong("id");
        // 父组织是自己
        if (id == parentId) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00165", new Object[]{viewObj.getString("name")}));
            return;
        }
        // Long numbers are number chains joined by "!". If the parent's chain starts with this
        // org's chain plus "!", the parent is a descendant: own "A!B" with parent "A!B!C" forms a
        // cycle.
        if (parentStructObj.getString("longnumber").startsWith(longNumber + "!")) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00166", new Object[]{viewObj.getString("name")}));
            return;
        }
        // A number that appears twice in the org's own chain, as in "A!B!A", also means a cycle
        // and is reported with the same message.
        String[] numbers = longNumber.split("!");
        List<String> numberList = new ArrayList<>(numbers.length);
        for (String number : numbers) {
            if (numberList.contains(number)) {
                this.validatorHandler.handle(dataEntity,
                        OrgMessage.getMessage("M00166", new Object[]{viewObj.getString("name")}));
                return;
            }
            numberList.add(number);
        }
    }

    /**
     * 校验结构可用性，新增、变更时不可处于不可用状态
     *
     * @param dataEntity 组织
     * @param orgMap     组织和组织结构Map
     */
    private void validateEnable(ExtendedDataEntity dataEntity, Map<String, Object> orgMap) {
        if (this.validateAndSave) {
            return;
        }
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        // A structure that is being added or changed must be enabled in its view.
        if (!structureObj.getBoolean("viewenable")) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00171", new Object[]{structureObj.getDynamicObject("view").getString("name")}));
        }
    }

    /**
     * 校验结构状态，状态须为C
     *
     * @param dataEntity 组织
     * @param orgMap     组织和组织结构Map
     */
    private void validateStatus(ExtendedDataEntity dataEntity, Map<String, Object> orgMap) {
        if (this.validateAndSave) {
            return;
        }
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        // The string equality fails for any other status, including null, so only status "C"
        // passes.
        if (!"C".equals(structureObj.get("viewstatus"))) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00172", new Object[]{structureObj.getDynamicObject("view").getString("name")}));
        }
    }

    /**
     * 校验结构的失效状态是否发生变更
     *
     * @param dataEntity 组织
     * @param viewId     视图id
     */
    private void validateFreeze(ExtendedDataEntity dataEntity, Long viewId) {
        // View 17 is exempt; in every other view, any change to a structure's "isfreeze" is
        // reported, with M00184 when the new value is true and M00185 when it is false.
        if (Objects.equals(viewId, 17L)) {
            return;
        }
        DynamicObject orgObj = dataEntity.getDataEntity();
        OrgChangeData changeData = this.changeDataProvider.getStructureProperty(orgObj.getLong("id"),
                viewId, "isfreeze");
        if (changeData == null) {
            return;
        }
        this.validatorHandler.handle(dataEntity,
                OrgMessage.getMessage((Boolean) changeData.getNewValue() ? "M00184" : "M00185"));
    }

    /**
     * 1、视图树类型不为16时，默认作为内部控制单元
     * 2、自身设置为内部控制单元、并且父结构为非内部控制单元或父组织校验出错，不通过
     * 3、自身变更为非内部控制单元，查询其下所有组织中是否有内部控制单元，有则不通过
     *
     * @param dataEntity 组织
     * @param viewId     视图id
     */
    private void validateCtrlUnit(ExtendedDataEntity dataEntity, Long viewId, Map<String, Object> orgMap) {
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        // Without a view object the tree type is unknown, so nothing is defaulted or checked.
        if (viewObj == null) {
            return;
        }
        DynamicObject orgObj = dataEntity.getDataEntity();
        // For any tree type other than "16", the structure is forced to be a control unit; this
        // changes the row being saved, not just the check result.
        if (!"16".equals(viewObj.getString("treetype"))) {
            if (!structureObj.getBoolean("isctrlunit")) {
                structureObj.set("isctrlunit", Boolean.TRUE);
            }
            return;
        }
        if (structureObj.getBoolean("isctrlunit")) {
            DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
            long parentId = 0;
            DynamicObject parentStructureObj = null;
            if (parentObj != null) {
                parentId = parentObj.getLong("id");
                parentStructureObj = (DynamicObject) orgMap.get("structure.viewparent");
            }
            // Being a control unit requires the parent to be one as well. It also fails when the
            // parent id is already in error ids; for a root, parentId stays 0 and
            // parentStructureObj stays null.
            if (this.orgOpContext.getErrorIds().contains(parentId)
                    || parentStructureObj != null && !parentStructureObj.getBoolean("isctrlunit")) {
                this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00174",
                        new Object[]{viewObj.getString("name"), orgObj.getString("name")}));
            }
        } else if (orgObj.getDataEntityState().getFromDatabase()) {
            validateCancelCtrlUnit(dataEntity, viewId, orgMap);
        }
    }

    private void validateCancelCtrlUnit(ExtendedDataEntity dataEntity, Long viewId, Map<String, Object> orgMap) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        // A root structure in a type-16 view must stay a control unit.
        if (structureObj.getDynamicObject("viewparent") == null) {
            this.validatorHandler.handle(dataEntity,
                    OrgMessage.getMessage("M00175", new Object[]{orgObj.getString("name")}));
            return;
        }
        // A leaf has no descendants that could be control units.
        if (structureObj.getBoolean("isleaf")) {
            return;
        }
        long id = orgObj.getLong("id");
        OrgChangeData orgChangeData = this.changeDataProvider.getStructureProperty(id, viewId,
                "isctrlunit");
        // Descendants are queried only when "isctrlunit" actually changed in this batch for this
        // view.
        if (orgChangeData == null) {
            return;
        }
        QFilter viewFilter = new QFilter("view", "=", viewId);
        QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
        // The pattern own long number + "!%" matches every stored descendant in the view, at any
        // depth.
        QFilter longNumberFilter = QFilter.like("longnumber",
                structureObj.getString("longnumber") + "!" + "%");
        QFilter[] filters = new QFilter[]{viewFilter, ctrlUnitFilter, longNumberFilter};
        String selectProps = "org,org.name name,parent,isctrlunit";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgStructureValidator.validateCancelCtrlUnit",
                "bos_org_structure", selectProps, filters, "")) {
            for (Row row : dataSet) {
                Long subOrgId = row.getLong("org");
                Map<Long, Map<String, OrgChangeData>> viewDeletedMap = changeDataProvider.getViewChangeData(subOrgId,
                        "delete");
                // Descendants being deleted from this view, or whose viewparent is changing to an
                // org other than this one, will no longer sit under it and are ignored.
                if (viewDeletedMap.containsKey(viewId) || isParentChanged(viewId, subOrgId, id)) {
                    continue;
                }
                orgChangeData = this.changeDataProvider.getStructureProperty(subOrgId, viewId,
                        "isctrlunit");
                // A descendant that is itself being switched off as a control unit in this batch
                // does not block.
                if (orgChangeData != null && !((Boolean) orgChangeData.getNewValue())) {
                    continue;
                }
                // Only the first blocking descendant is named, and the method returns.
                this.validatorHandler.handle(dataEntity,
                        OrgMessage.getMessage("M00176", new Object[]{
                                structureObj.getDynamicObject("view").getString("name"),
                                orgObj.getString("name"), row.getString("name")}));
                return;
            }
        }
    }

    private boolean isParentChanged(Long viewId, long id, long parentId) {
        OrgChangeData orgChangeData = this.changeDataProvider.getStructureProperty(id, viewId,
                "viewparent");
        if (orgChangeData == null) {
            return false;
        }
        // Moved means the new viewparent differs from the given id; the cast assumes the new value
        // is a non-null Long.
        return parentId != (long) orgChangeData.getNewValue();
    }

    /**
     * 默认视图中删除原先已失效的结构时给出提示
     */
    private void validateBizFreeze() {
        Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = this.orgOpContext.getChangeDataProvider().getData();
        for (Map.Entry<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> entry : data.entrySet()) {
            Map<String, Map<Long, Map<String, OrgChangeData>>> structureMap = entry.getValue().get("structure");
            if (structureMap == null) {
                continue;
            }
            Map<Long, Map<String, OrgChangeData>> deleteMap = structureMap.get("delete");
            if (deleteMap == null) {
                continue;
            }
            for (Map.Entry<Long, Map<String, OrgChangeData>> viewEntry : deleteMap.entrySet()) {
                DynamicObject viewObj = this.orgOpContext.getDataProvider().getViewDynamicObjectMap()
                        .get(viewEntry.getKey());
                // Only default views are checked, and treetypeid must be present because its
                // "fname" goes into the message.
                if (viewObj == null || !viewObj.getBoolean("isdefault")) {
                    continue;
                }
                DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
                if (bizObj == null) {
                    continue;
                }
                Map<String, OrgChangeData> changeMap = viewEntry.getValue();
                OrgChangeData orgChangeData = changeMap.get("isfreeze");
                // Deleting a structure whose old "isfreeze" was true gets M00206, naming the tree
                // type and the view.
                if (orgChangeData != null && (Boolean) orgChangeData.getOldValue()) {
                    this.validatorHandler.handle(this.dataEntityMap.get(entry.getKey()),
                            OrgMessage.getMessage("M00206",
                                    new Object[]{bizObj.getString("fname"),
                                            viewObj.getString("name")}));
                }
            }
        }
    }

    private void validateCorporationView(long viewId, ExtendedDataEntity dataEntity, DynamicObject corporationObj,
                                         final Map<Long, Map<Long, List<ExtendedDataEntity>>> checkFullNameViewParentOrgMap) {
        // These checks apply only to view 17; corporationObj is this org's structure row in that
        // view.
        if (!Objects.equals(viewId, 17L)) {
            return;
        }
        DynamicObject orgObj = dataEntity.getDataEntity();
        boolean isCorporation = OrgUtils.isCorporation(orgObj);
        // A frozen corporation is added to the full-name candidates. In multi-root mode it goes
        // under parent 0; otherwise it goes under parent 100000, unless the org is 100000 itself.
        // Descendants get a null map and are no candidates, as in filterNeedToCheckFullNameOrg.
        if (isCorporation && corporationObj.getBoolean("isfreeze") && checkFullNameViewParentOrgMap != null) {
            if (this.orgOpContext.getConfigProvider().isMultiRoot()) {
                checkFullNameViewParentOrgMap.computeIfAbsent(17L, v -> new HashMap<>(64))
                        .computeIfAbsent(0L, k -> new ArrayList<>(64)).add(dataEntity);
            } else if (!Objects.equals(orgObj.getLong("id"), 100000L)) {
                checkFullNameViewParentOrgMap.computeIfAbsent(17L, v -> new HashMap<>(64))
                        .computeIfAbsent(100000L, k -> new ArrayList<>(64)).add(dataEntity);
            }
        }
        // Corporations always go on to the structure check. Non-corporations go on only when
        // corporationChangeable passes, because a failure there has already been reported.
        if (!isCorporation && !corporationChangeable(dataEntity)) {
            return;
        }
        DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
        // Passes when any structure row of the org is in view 15 or view 1; otherwise
        // BosOrgFormplugin_53 is reported.
        for (DynamicObject structureObj : structureCol) {
            long currentViewId = structureObj.getLong("view_id");
            if (Objects.equals(15L, currentViewId) || Objects.equals(1L, currentViewId)) {
                return;
            }
        }
        this.validatorHandler.handle(dataEntity,
                ResManager.getKDString("BosOrgFormplugin_53", "bos-org-formplugin", new Object[]{}));
    }

    /**
     * 校验业务组织不再是法人组织时，是否仍以自身或其他有效业务组织为所属法人
     */
    private boolean corporationChangeable(ExtendedDataEntity dataEntity) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        // Only business orgs have a belonging corporation to check; other orgs pass at once.
        if (!orgObj.getBoolean("isbizorg")) {
            return true;
        }
        long orgId = orgObj.getLong("id");
        DynamicObject belongCorporationObj = orgObj.getDynamicObject("belongcorporation");
        // A business org that is not a corporation may not name itself as its own belonging
        // corporation.
        if (belongCorporationObj != null
                && Objects.equals(orgId, belongCorporationObj.getLong("id"))) {
            this.validatorHandler.handle(dataEntity, ResManager.getKDString("BosOrgFormplugin_54",
                    "bos-org-formplugin", new Object[]{orgObj.getString("name")}));
            return false;
        }
        // Finds enabled business orgs whose belonging corporation is this org, reading them in
        // pages of 20 through ORM.
        QFilter belongCorporationFilter = new QFilter("belongcorporation", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter bizOrgFilter = new QFilter("isbizorg", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{belongCorporationFilter, enableFilter, bizOrgFilter};
        final int pageSize = 20;
        int rowCount;
        int from = 0;
        ORM orm = ORM.create();
        do {
            rowCount = 0;
            try (DataSet dataSet = orm.queryDataSet("OrgStructureValidator.corporationChangeable",
                    "bos_org", "id,name", filters, "", from, pageSize)) {
                for (Row row : dataSet) {
                    rowCount++;
                    Long dbOrgId = row.getLong("id");
                    // The org itself is skipped.
                    if (orgId == dbOrgId) {
                        continue;
                    }
                    ExtendedDataEntity extendedData = this.orgOpContext.getDataEntityMap().get(dbOrgId);
                    // An org in the current batch whose belongcorporation has been cleared will no
                    // longer point here, so it does not block.
                    if (extendedData != null && extendedData.getDataEntity().get("belongcorporation") == null) {
                        continue;
                    }
                    // Any other match still depends on this org; the first one is named and the
                    // check fails.
                    this.validatorHandler.handle(dataEntity, ResManager.getKDString("BosOrgFormplugin_55",
                            "bos-org-formplugin", new Object[]{row.getString("name")}));
                    return false;
                }
            }
            // A short page ends the loop. For example, 45 matching rows are read as pages of 20,
            // 20 and 5, and the loop stops after the third page.
            if (rowCount == 0 || rowCount < pageSize) {
                break;
            }
            from += pageSize;
        } while (true);
        // No remaining enabled business org depends on this org as its corporation.
        return true;
    }
}
