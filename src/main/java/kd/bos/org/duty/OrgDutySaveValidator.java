/*
 * Validates saving of org–duty relations: within one duty group an org may be linked only once,
 * and the user must be allowed to use each row's org. validate runs three passes in order.
 * validateData groups the batch by group and org and flags a row repeating an earlier one.
 * validateDataBase queries stored relations for the collected pairs and flags clashes with other
 * records. validateOrg checks org permissions. validateData must run first, because it fills the
 * map that validateDataBase reads.
 */
package kd.bos.org.duty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 同一个组织的岗位数据唯一性检验（同一属性组内同组织的岗位唯一）
 */
public class OrgDutySaveValidator extends AbstractValidator {

    /**
     * Property path of the duty's group, used to filter stored relations by group.
     */
    private static final String GROUP = "orgduty.group";

    /**
     * Property path of the group name, selected in the database query and shown in the duplicate
     * message.
     */
    private static final String GROUP_NAME = "orgduty.group.name";

    @Override
    public void validate() {
        // Maps group id to org id to the first batch row holding that pair. Rows lacking an org,
        // duty or group never enter it, so the duplicate checks skip them.
        Map<Long, Map<Long, ExtendedDataEntity>> orgDutyMap = new HashMap<Long, Map<Long, ExtendedDataEntity>>(dataEntities.length);
        // 验证数据原始数据
        validateData(orgDutyMap);
        // 验证数据库
        validateDataBase(orgDutyMap);
        // 验证组织权限
        validateOrg();
    }

    /**
     * Skipped entirely when neither data rules nor a limited administrator scope apply. Otherwise
     * an empty allowed set rejects every row that has an org, and rows without an org are never
     * checked.
     */
    private void validateOrg() {
        // key : setRuleOrAdminCharge,userHasPermOrg
        Map<String, Object> userHasPermOrgMap = getUserHasPermOrgMap();
        Boolean setRuleOrAdminCharge = (Boolean)userHasPermOrgMap.get("setRuleOrAdminCharge");
        // 未设置过权限策略规则,不独立判断数据权限
        if (!setRuleOrAdminCharge) {
            return;
        }
        @SuppressWarnings("unchecked")
        Set<Long> userHasPermOrgIds = (Set<Long>)userHasPermOrgMap.get("userHasPermOrg");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject orgDyn = dataEntity.getDynamicObject("org");
            // 属性-部门关系中，组织字段存在，且无操作权限
            if (orgDyn != null && (userHasPermOrgIds.size() <= 0 || !userHasPermOrgIds.contains(orgDyn.getLong("id")))) {
                addErrorMessage(extendedDataEntity,
                    String.format(ResManager.getKDString("OrgDutySaveValidator_1", "bos-org-formplugin", new Object[0]), orgDyn.getString("number")));
            }
        }
    }

    /**
     * The org data permission for bos_org and the data rule on the relation's org property are
     * combined with whichever of them exist, and the matching bos_org ids are read. For limited
     * administrators, the governed orgs become the allowed set when no rules exist, and are
     * intersected otherwise. For example, rules give {1,2,3} and the admin governs {2,4}, so {2}
     * results.
     */
    private Map<String, Object> getUserHasPermOrgMap() {
        Map<String, Object> res = new HashMap<String, Object>(2);
        Set<Long> orgIds = new HashSet<Long>(8);
        Boolean setRuleOrAdminCharge = false;
        long currUserId = RequestContext.get().getCurrUserId();
        // 查询用户组织权限 = 组织级权限 并 对应数据控制策略 结果
        QFilter dataPermissionFilter = PermissionServiceHelper.getDataPermWithOrg(currUserId, "base", "bos_org");
        QFilter dataRuleForBdProp =
            PermissionServiceHelper.getDataRuleForBdProp(currUserId, "base", "bos_org_dutyrelation", "org");
        if (dataPermissionFilter != null || dataRuleForBdProp != null) {
            // Inside this branch at least one filter is non-null, so one of the three cases below
            // always replaces this empty array.
            QFilter[] qFilters = new QFilter[] {};
            if (dataPermissionFilter != null && dataRuleForBdProp == null) {
                qFilters = new QFilter[] {dataPermissionFilter};
            } else if (dataPermissionFilter == null && dataRuleForBdProp != null) {
                qFilters = new QFilter[] {dataRuleForBdProp};
            } else if (dataPermissionFilter != null && dataRuleForBdProp != null) {
                qFilters = new QFilter[] {dataPermissionFilter, dataRuleForBdProp};
            }
            setRuleOrAdminCharge = true;
            try (DataSet dataSet =
                QueryServiceHelper.queryDataSet("OrgDutySaveValidator.getUserHasPermOrgs", "bos_org", "id", qFilters, "")) {
                for (Row row : dataSet) {
                    orgIds.add(row.getLong("id"));
                }
            }
        }

        // 查询管理员管辖组织
        if (PermissionServiceHelper.isAdminUser(currUserId)) {
            // 查询当前用户作为管理员管辖的组织
            final HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(currUserId, "01", false);
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                setRuleOrAdminCharge = true;
                // 基础-数据权限暂未设置
                if (dataPermissionFilter == null && dataRuleForBdProp == null) {
                    orgIds.addAll(hasPermOrgResult.getHasPermOrgs());
                } else {
                    orgIds.retainAll(hasPermOrgResult.getHasPermOrgs());
                }
            }
        }
        res.put("userHasPermOrg", orgIds);
        res.put("setRuleOrAdminCharge", setRuleOrAdminCharge);
        return res;
    }

    /**
     * 校验数据原始数据
     *
     * @param orgDutyMap
     */
    private void validateData(Map<Long, Map<Long, ExtendedDataEntity>> orgDutyMap) {
        // 验证原始数据
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject orgDutyObj = extendedDataEntity.getDataEntity();
            DynamicObject orgObj = orgDutyObj.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            long orgId = orgObj.getLong("id");
            DynamicObject dutyObj = orgDutyObj.getDynamicObject("orgduty");
            if (dutyObj == null) {
                continue;
            }
            //获取属性所属的组
            DynamicObject groupObj = dutyObj.getDynamicObject("group");
            if (groupObj == null) {
                continue;
            }
            long groupId = groupObj.getLong("id");
            Map<Long, ExtendedDataEntity> orgDataEntityMap =
                orgDutyMap.computeIfAbsent(groupId, k -> new HashMap<Long, ExtendedDataEntity>(dataEntities.length));
            ExtendedDataEntity dataEntity = orgDataEntityMap.get(orgId);
            if (dataEntity != null) {
                DynamicObject existsOrgDutyObj = dataEntity.getDataEntity();
                validateUnique(extendedDataEntity, existsOrgDutyObj, groupObj.get("name"));
            } else {
                orgDataEntityMap.put(orgId, extendedDataEntity);
                orgDutyMap.put(groupId, orgDataEntityMap);
            }
        }
    }

    /**
     * 校验是否同一个组织维护过该属性
     * @param orgDutyMap
     */
    private void validateDataBase(Map<Long, Map<Long, ExtendedDataEntity>> orgDutyMap) {
        // One query per group, restricted to the orgs collected for that group. Each stored hit is
        // checked against the first batch row with that org, since later batch duplicates were
        // already flagged.
        for (Map.Entry<Long, Map<Long, ExtendedDataEntity>> entry : orgDutyMap.entrySet()) {
            QFilter orgFilter = new QFilter("org", "in", entry.getValue().keySet());
            QFilter groupFilter = new QFilter(GROUP, "in", entry.getKey());
            QFilter[] filters = {groupFilter, orgFilter};
            String selectFields = "id,org,orgduty.name,orgduty.group.name";
            DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query("bos_org_dutyrelation", selectFields, filters);
            for (DynamicObject orgDutyObj : dynamicObjectCollection) {
                ExtendedDataEntity extendedDataEntity = entry.getValue().get(orgDutyObj.getLong("org"));
                validateUnique(extendedDataEntity, orgDutyObj, orgDutyObj.get(GROUP_NAME));
            }
        }
    }

    /**
     * 校验是否同一个组织维护过该属性的判断规则
     *
     * @param extendedDataEntity
     * @param orgDutyObj
     * @param groupName the name of the duty group, which only a query row holds under GROUP_NAME
     */
    private void validateUnique(ExtendedDataEntity extendedDataEntity, DynamicObject orgDutyObj, Object groupName) {
        // A matching id means the stored record is the row being saved, so re-saving an unchanged
        // relation passes. A different id is a duplicate, reported with the batch row's org number
        // and the other record's group name.
        long existsId = orgDutyObj.getLong("id");
        long id = extendedDataEntity.getDataEntity().getLong("id");
        if (existsId != id) {
            Object number = extendedDataEntity.getDataEntity().getDynamicObject("org").get("number");
            String msg =
                String.format(ResManager.getKDString("OrgDutySaveValidator_0", "bos-org-formplugin", new Object[0]),
                    number, groupName);
            addErrorMessage(extendedDataEntity, msg);
        }
    }
}
