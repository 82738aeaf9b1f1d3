/*
 * Fills in defaults on organisation change records before they are validated, then runs each saved
 * change in a background pool after the save transaction. onAddValidators first stamps every
 * record with a number, status, dates and creator fields, renumbers its entry rows, stores the row
 * count in totalcount and copies a name from the referenced business object; only then does it
 * attach the validator. afterExecuteOperationTransaction passes all saved records to one pooled
 * task, which runs an OrgChangeTask for each record and passes new-root values only for root
 * resets.
 */
package kd.bos.org.change;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.base.utils.BaseUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.org.task.change.OrgChangeTask;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.TaskStatus;
import kd.bos.org.utils.Utils;
import kd.bos.orm.util.CollectionUtils;

public class OrgChangeRecordSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Defaults are written before the validator is added, so the validator sees a filled
        // number and execution date; its uniqueness check skips any record whose changetype or
        // executiondate is still null.
        initDefaultValue(e.getDataEntities());

        e.addValidator(new OrgChangeRecordSaveValidator());
    }

    private void initDefaultValue(DynamicObject[] dataEntities) {
        // The user and time are read once per batch, so every record in one save gets the same
        // creator, modifier and timestamps.
        long currUserId = RequestContext.get().getCurrUserId();
        Date modifyTime = Calendar.getInstance().getTime();
        Date today = Utils.getDate(0);
        String todayString = Utils.formatDate(today, "yyyy-MM-dd");
        for(DynamicObject dataEntity : dataEntities) {
            String number = dataEntity.getString("number");
            if (StringUtils.isBlank(number)) {
                // A blank number becomes the date, "_", the change type, "_" and a short UUID, in
                // the form yyyy-MM-dd_<changetype>_<shortid>.
                number = generateNumber(todayString, dataEntity.getString("changetype"));
                dataEntity.set("number", number);
            }
            initDefaultValue(dataEntity, currUserId, today, modifyTime);
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // totalcount counts every entry row, including rows whose biz object is null.
            dataEntity.set("totalcount", entryEntity.size());

            // Entries are keyed by biz id, so rows that point to the same business object count
            // once. For example, three rows that all reference biz 100 leave one entry, and the
            // name can still be defaulted.
            Map<Long, DynamicObject> entryBizMap = new HashMap<>(entryEntity.size());
            int seq = 1;
            for(DynamicObject entryObj : entryEntity) {
                // Row numbers restart at 1 for each record and overwrite any earlier seq values,
                // in collection order.
                entryObj.set("seq", seq++);
                getAllBizObj(entryObj, entryBizMap);
            }
            ILocaleString localeString = dataEntity.getLocaleString("name");
            // The name is copied only when it is empty and exactly one distinct business object is
            // referenced; with zero or several, the name is left as it is.
            if ((CollectionUtils.isEmpty(localeString) || StringUtils.isBlank(localeString.getLocaleValue()))
                   && entryBizMap.size() == 1) {
                DynamicObject bizObj = entryBizMap.entrySet().iterator().next().getValue();
                dataEntity.set("name", bizObj.get("fname"));
            }
        }
    }

    /**
     * Each field is set only when it is blank or null, so values supplied by the caller or loaded
     * with an existing record are kept. This also means modifier and modifytime are not refreshed
     * on a resave.
     */
    private void initDefaultValue(DynamicObject dataEntity, long currUserId, Date today, Date modifyTime) {
        if (StringUtils.isBlank(dataEntity.get("executionstatus"))) {
            dataEntity.set("executionstatus", TaskStatus.A);
        }
        if (dataEntity.get("executiondate") == null) {
            dataEntity.set("executiondate", today);
        }
        if (StringUtils.isBlank(dataEntity.get("status"))) {
            dataEntity.set("status", "C");
        }
        if (StringUtils.isBlank(dataEntity.get("enable"))) {
            dataEntity.set("enable", "1");
        }
        if (dataEntity.get("creator") == null) {
            dataEntity.set("creator", currUserId);
        }
        if (dataEntity.get("createtime") == null) {
            dataEntity.set("createtime", modifyTime);
        }

        if (dataEntity.get("modifier") == null) {
            dataEntity.set("modifier", currUserId);
        }
        if (dataEntity.get("modifytime") == null) {
            dataEntity.set("modifytime", modifyTime);
        }
    }

    private void getAllBizObj(DynamicObject entryObj, Map<Long, DynamicObject> entryBizMap) {
        DynamicObject entryBizObj = entryObj.getDynamicObject("biz");
        if (entryBizObj != null) {
            // Rows without a biz object are skipped. When two rows share an id, the later row
            // replaces the earlier one in the map.
            entryBizMap.put(entryBizObj.getLong("id"), entryBizObj);
        }
    }

    private String generateNumber(String todayString, String changeType) {
        StringBuilder number = new StringBuilder();
        number.append(todayString);
        number.append("_");
        number.append(changeType);
        number.append("_");
        number.append(BaseUtils.generateShortUUID());
        return number.toString();
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // This runs after the transaction, and the pool call carries the request context, which
        // executeOrgChangeTask reads through RequestContext.get().
        BaseDataThreadPools.tryExecuteIncludeRequestContext(()->executeOrgChangeTask(dataEntities), BaseDataTaskType.ORG_CHANGE_RECORD);
    }

    private <T> T executeOrgChangeTask(DynamicObject[] dataEntities) {
        // One map is reused across iterations. Non-reset records clear it so they do not inherit
        // root values from an earlier reset. For example, [RESETROOT, other] gives the first task
        // the new root number and name and the second an empty map.
        Map<String, Object> params = new HashMap<>(4);
        for(DynamicObject obj : dataEntities) {
            String changeType = obj.getString("changetype");
            if (OrgChangeType.RESETROOT.getChangeType().equals(changeType)) {
                params.put("newrootorgnumber", obj.get("newrootorgnumber"));
                params.put("newrootorgname", obj.get("newrootorgname"));
            } else {
                params.clear();
            }

            // 执行任务
            OrgChangeTask orgChangeTask = new OrgChangeTask();
            // One task runs per saved record, in array order. The method returns null; its generic
            // type only fits the pool's callable.
            orgChangeTask.execute(RequestContext.get(), params);
        }

        return null;
    }
}
