/*
 * Checks organisation change records before save and adds an error to each record that fails,
 * without stopping the other records. For each record it runs three checks in order: a uniqueness
 * check against pending, enabled records of the same type and date; an org and biz check on freeze
 * and unfreeze rows; and a check that the organisation and Yzj configuration allow a root reset.
 * All three checks run even after one has failed.
 */
package kd.bos.org.change;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.TaskStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

public class OrgChangeRecordSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities) {
            validateUnique(dataEntity);
            validateFreeze(dataEntity);
            validateYzjEnable(dataEntity);
        }
    }

    private void validateYzjEnable(ExtendedDataEntity dataEntity) {
        // Only root-reset records are checked here.
        if (!OrgChangeType.RESETROOT.getChangeType().equals(dataEntity.getDataEntity().get("changetype"))) {
            return;
        }

        // Any multi-root configuration is rejected. Otherwise the Yzj sync mode must equal 1.
        if (OrgUnitServiceHelper.getOrgConfig().isMultiRoot()) {
            addErrorMessage(dataEntity, ResManager.getKDString("BosOrgFormplugin_67", "bos-org-formplugin", new Object[0]));
        } else {
            YzjConfig parameterConfig = YzjConfigServiceHelper.getParameterConfig();
            if (1 != parameterConfig.getSyncMode()) {
                addErrorMessage(dataEntity, ResManager.getKDString("OrgChangeRecordSaveValidator_2", "bos-org-formplugin", new Object[0]));
            }
        }
    }

    private void validateUnique(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();

        String changeType = obj.getString("changetype");
        Date executionDate = obj.getDate("executiondate");
        // Records without a change type or execution date are not checked for duplicates.
        if (changeType == null || executionDate == null) {
            return;
        }

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("executionstatus", "=", TaskStatus.A);
        QFilter changeTypeFilter = new QFilter("changetype", "=", changeType);
        QFilter executionDateFilter = new QFilter("executiondate", "=", executionDate);

        QFilter bizFilter = getBizFilter(obj);
        if (bizFilter != null) {
            // The biz and id conditions are chained onto the date filter, so the array passed to
            // exists keeps four entries.
            executionDateFilter = executionDateFilter.and(bizFilter);
        }

        // A record already stored in the database excludes its own id, so resaving it does not
        // match itself as a duplicate.
        if (obj.getDataEntityState().getFromDatabase()) {
            QFilter idFilter = new QFilter("id", "!=", obj.getPkValue());
            executionDateFilter = executionDateFilter.and(idFilter);
        }

        QFilter[] filters = {enableFilter, statusFilter, changeTypeFilter, executionDateFilter};
        if (QueryServiceHelper.exists("bos_org_changerecord", filters)) {
            String error = ResManager.getKDString("OrgChangeRecordSaveValidator_1", "bos-org-formplugin", new Object[0]);
            // The message template receives the execution date, formatted with the platform date
            // format.
            addErrorMessage(dataEntity, String.format(error, KDDateFormatUtils.getDateFormat().format(executionDate)));
        }
    }

    private QFilter getBizFilter(DynamicObject obj) {
        String changeType = obj.getString("changetype");
        // A root reset is matched on change type and date alone, with no biz condition.
        if (OrgChangeType.RESETROOT.getChangeType().equals(changeType)) {
            return null;
        }

        DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
        Set<Object> bizPks = new HashSet<>(entryEntity.size());
        for(DynamicObject rowObj : entryEntity) {
            DynamicObject bizObj = rowObj.getDynamicObject("biz");
            if (bizObj != null) {
                bizPks.add(bizObj.getPkValue());
            }
        }
        // The query is narrowed to the distinct biz keys. Rows with biz {5, 6} give the filter
        // entryentity.biz in {5, 6}. Rows with no biz at all return null, so duplicates are then
        // matched on type and date only.
        if (!bizPks.isEmpty()) {
            return new QFilter("entryentity.biz", "in", bizPks);
        }

        return null;
    }

    private void validateFreeze(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();

        String changeType = obj.getString("changetype");
        // Only freeze and unfreeze records need both an org and a biz on every row.
        if (!(OrgChangeType.BIZFREEZE.getChangeType().equals(changeType)
            || OrgChangeType.BIZUNFREEZE.getChangeType().equals(changeType))) {
            return;
        }

        DynamicObjectCollection entryEntity = obj.getDynamicObjectCollection("entryentity");
        for(DynamicObject entryObj : entryEntity) {
            DynamicObject orgObj = entryObj.getDynamicObject("org");
            DynamicObject bizObj = entryObj.getDynamicObject("biz");

            if (orgObj == null) {
                addErrorMessage(dataEntity, OrgMessage.getMessage("M00199"));
                // The loop continues here because the biz message below needs the org name, so a
                // row without an org reports only this error.
                continue;
            }

            // Each row that has an org but no biz adds its own error naming that org.
            if (bizObj == null) {
                addErrorMessage(dataEntity,
                    String.format(ResManager.getKDString("OrgChangeRecordSaveValidator_0", "bos-org-formplugin", new Object[0]),
                        orgObj.getString("name")));
            }
        }
    }
}
