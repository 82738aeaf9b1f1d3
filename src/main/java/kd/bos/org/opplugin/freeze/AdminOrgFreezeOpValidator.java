/*
 * Validates a freeze request for a batch of administrative orgs. It rejects the root org unless
 * multiple roots are configured, orgs already frozen, orgs failing the freeze checker, and
 * non-leaf orgs with subordinates outside the batch. validate walks the entities once, registering
 * each in the context's data-entity map and recording structure long numbers. It then runs the
 * subordinate check, the ancestor error cascade, the Yzj deletion and the cascade again, in that
 * order. The context's data-entity map and error ids are the shared state: the Yzj step skips ids
 * already in error, and each cascade runs over whatever errors exist by then.
 */
package kd.bos.org.opplugin.freeze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.service.common.AbstractOrgCheckerExecutor;
import kd.bos.org.service.common.OrgFreezeCheckerExecutor;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * <h3> 行政组织冻结操作验证器类</h3>
 * <p>该类用于校验行政组织冻结操作是否合法</p>
 */
public class AdminOrgFreezeOpValidator extends AbstractOrgOpValidator {

    private static final Log logger = LogFactory.getLog(AdminOrgFreezeOpValidator.class);

    public AdminOrgFreezeOpValidator(OrgOpContext orgOpContext) {
        super(orgOpContext);
    }

    @Override
    public void validate() {
        Long rootOrgId = orgOpContext.getDataProvider().getRootOrgId();
        List<Long> checkSubOrgIds = new ArrayList<>(dataEntities.length);
        Map<Long, String> orgLongNumberMap = new HashMap<>(dataEntities.length);
        List<Long> frozeOrgIds = new ArrayList<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long orgId = orgObj.getLong("id");
            // The root org can only be frozen when the org config is multi-root; otherwise it is
            // rejected before registration, so no later step ever sees it.
            if (Objects.equals(rootOrgId, orgId) && !OrgUnitServiceHelper.getOrgConfig().isMultiRoot()) {
                addErrorMessage(dataEntity, OrgMessage.getMessage("M00078"));
                continue;
            }
            // Registering before the structure check means this org counts as part of the batch in
            // validateSubOrg and as a Yzj candidate, even if a later check here fails.
            orgOpContext.getDataEntityMap().put(orgId, dataEntity);
            DynamicObject adminStructureObj = validateAdminOrgStructure(dataEntity);
            if (adminStructureObj == null) {
                continue;
            }
            // Long numbers are kept only for orgs with a structure row; checkSubError uses them to
            // find ancestors by prefix.
            orgLongNumberMap.put(orgId, adminStructureObj.getString("longnumber"));
            // Already-frozen orgs go into frozeOrgIds so checkSubError does not report their
            // ancestors because of them.
            if (adminStructureObj.getBoolean("isfreeze")) {
                frozeOrgIds.add(orgId);
                addErrorMessage(dataEntity, OrgMessage.getMessage("M00212"));
                continue;
            }
            AbstractOrgCheckerExecutor checker = new OrgFreezeCheckerExecutor(orgId);
            String msg = checker.check();
            if (StringUtils.isNotBlank(msg)) {
                addErrorMessage(dataEntity, msg);
                continue;
            }
            // A leaf has no subordinates, so only non-leaf orgs join the batched subordinate
            // lookup.
            if (adminStructureObj.getBoolean("isleaf")) {
                continue;
            }
            checkSubOrgIds.add(orgId);
        }
        // checkSubError runs after the checks, so no ancestor it refuses is deleted from Yzj, and
        // again after the deletion, so its copy of the error ids includes the Yzj failures too.
        validateSubOrg(checkSubOrgIds);
        checkSubError(orgLongNumberMap, frozeOrgIds);
        deleteFromYzj();
        checkSubError(orgLongNumberMap, frozeOrgIds);
    }

    /**
     * Fetches all subordinates of the given orgs in one call with first argument 1L. It drops
     * every org registered in this batch. Any remaining subordinate marks its parent with M00214;
     * for example, freezing A with subordinates B and C while the batch holds only A and B leaves
     * C, so A fails.
     */
    private void validateSubOrg(List<Long> orgIds) {
        if (orgIds.isEmpty()) {
            return;
        }
        // This is a live view of every registered org, including ones that already failed, so such
        // a subordinate still counts as covered.
        Set<Long> allOrgIds = orgOpContext.getDataEntityMap().keySet();
        Map<Long, List<Long>> subOrgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap(1L, orgIds, false);
        for (Map.Entry<Long, List<Long>> entry : subOrgMap.entrySet()) {
            List<Long> subOrgIds = entry.getValue();
            subOrgIds.removeAll(allOrgIds);
            if (!subOrgIds.isEmpty()) {
                ExtendedDataEntity dataEntity = orgOpContext.getDataEntityMap().get(entry.getKey());
                addErrorMessage(dataEntity, OrgMessage.getMessage("M00214"));
            }
        }
    }

    private void deleteFromYzj() {
        YzjConfig yzjConfig = orgOpContext.getConfigProvider().getYzjConfig();
        // Returns unless BaseUtils.isSyncToYzj accepts the "sync mode equals 3" flag together with
        // the operation option.
        if (!BaseUtils.isSyncToYzj(3 == yzjConfig.getSyncMode(), getOption())) {
            return;
        }
        Map<Long, ExtendedDataEntity> dataEntityMap = orgOpContext.getDataEntityMap();
        List<YzjOrgParam> orgModelList = new ArrayList<>(dataEntityMap.size());
        for (Map.Entry<Long, ExtendedDataEntity> entry : dataEntityMap.entrySet()) {
            // Orgs already in error are not removed from Yzj.
            if (orgOpContext.getErrorIds().contains(entry.getKey())) {
                continue;
            }
            String yzjOrgId = entry.getValue().getDataEntity().getString("fyzjorgid");
            if (StringUtils.isNotBlank(yzjOrgId)) {
                YzjOrgParam orgModel = new YzjOrgParam();
                orgModel.setId(entry.getKey());
                orgModel.setYzjOrgId(yzjOrgId);
                orgModelList.add(orgModel);
            }
        }
        if (orgModelList.isEmpty()) {
            return;
        }
        // One batched call; each YzjOrgParam is read back afterwards for its success flag and
        // message.
        YzjServiceFactory.getOrgService(yzjConfig).deleteById(orgModelList);
        for (YzjOrgParam yzjOrgParam : orgModelList) {
            if (yzjOrgParam.isSuccess()) {
                // On success the entity's Yzj id is blanked so it no longer refers to the deleted
                // Yzj org.
                dataEntityMap.get(yzjOrgParam.getId()).getDataEntity().set("fyzjorgid", "");
                continue;
            }
            ExtendedDataEntity dataEntity = orgOpContext.getDataEntityMap().get(yzjOrgParam.getId());
            addOrgErrorMessage(dataEntity, yzjOrgParam.getMsg());
        }
    }

    /**
     * For each failed org that was not simply already frozen, this reports M00215 on every
     * non-failed batch org whose long number plus the separator is a prefix of the failed org's
     * long number plus the separator. The message names the failed org.
     */
    private void checkSubError(Map<Long, String> orgLongNumberMap, List<Long> frozeOrgIds) {
        if (orgOpContext.getErrorIds().isEmpty()) {
            return;
        }
        Set<Long> errorIds = new HashSet<>(orgOpContext.getErrorIds());
        Map<Long, ExtendedDataEntity> dataEntityMap = orgOpContext.getDataEntityMap();
        String longNumberSep = orgOpContext.getConfigProvider().getOrgSeparation().getLongNumberSep();
        // Already-frozen orgs are excluded so their ancestors are not blamed for them.
        errorIds.removeAll(frozeOrgIds);
        for (Long id : errorIds) {
            // Removing the entry stops the failed org from matching itself. With separator "!",
            // failed org "01!02" becomes "01!02!", which starts with ancestor "01!", so "01" gets
            // the error; sibling "01!0" ("01!0!") does not.
            String longNumber = orgLongNumberMap.remove(id) + longNumberSep;
            for (Map.Entry<Long, String> entry : orgLongNumberMap.entrySet()) {
                // Ancestors that failed on their own are skipped. The loop checks the local copy,
                // so errors added here do not trigger further cascades.
                if (longNumber.startsWith(entry.getValue() + longNumberSep) && !errorIds.contains(entry.getKey())) {
                    ExtendedDataEntity dataEntity = dataEntityMap.get(id);
                    addErrorMessage(dataEntityMap.get(entry.getKey()), OrgMessage.getMessage("M00215",
                            new Object[]{dataEntity.getDataEntity().getString("name")}));
                }
            }
        }
    }
}
