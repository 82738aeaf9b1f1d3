/*
 * Carries out the organization change records that are due: enabled, waiting (TaskStatus.A) and
 * dated today or earlier. A freeze or unfreeze record freezes or unfreezes each listed org in the
 * views of its listed business type. A root reset puts a new root, numbered and named by the
 * params (else by the record), above the current root in each view where that is a root, through
 * the resetroot operation. Each record ends carried out (TaskStatus.C) or failed (TaskStatus.D).
 */
package kd.bos.org.task.change;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.org.utils.TaskStatus;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Each due record is dispatched on its change type to changeFreeze or resetRoot, whose boolean
 * sets its final status. The statuses of all records are saved together after the loop, while
 * freeze changes are saved per record and the root reset runs as an operation of its own.
 */
public class OrgChangeTask {

    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Only records still at TaskStatus.A with an execution date not after Utils.getDate(0) are
        // picked, so a record is not picked again once its new status is saved.
        QFilter[] dueFilters = {new QFilter("enable", "=", Boolean.TRUE), new QFilter("executionstatus", "=", TaskStatus.A),
            new QFilter("executiondate", "<=", Utils.getDate(0))};
        DynamicObject[] records = BusinessDataServiceHelper.load("bos_org_changerecord", "id,changetype,executionstatus,entryentity", dueFilters);
        for (DynamicObject record : records) {
            String changeType = record.getString("changetype");
            boolean done;
            if (OrgChangeType.BIZFREEZE.getChangeType().equals(changeType) || OrgChangeType.BIZUNFREEZE.getChangeType().equals(changeType)) {
                done = changeFreeze(record, OrgChangeType.BIZFREEZE.getChangeType().equals(changeType));
            } else if (OrgChangeType.RESETROOT.getChangeType().equals(changeType)) {
                done = resetRoot(text(params, record, "newrootorgnumber"), text(params, record, "newrootorgname"));
            } else {
                // A change type other than the three known ones is marked failed.
                done = false;
            }
            record.set("executionstatus", done ? TaskStatus.C : TaskStatus.D);
        }
        SaveServiceHelper.save(records);
    }

    private static String text(Map<String, Object> params, DynamicObject record, String key) {
        Object value = params.get(key);
        // A blank or absent param falls back to the record's field of the same key; for example,
        // an empty newrootorgname in params takes the record's name.
        return StringUtils.isNotBlank(value) ? value.toString() : record.getString(key);
    }

    private boolean changeFreeze(DynamicObject record, boolean freeze) {
        List<DynamicObject> changedRows = new ArrayList<>();
        Date now = new Date();
        for (DynamicObject entryObj : record.getDynamicObjectCollection("entryentity")) {
            DynamicObject orgObj = entryObj.getDynamicObject("org");
            DynamicObject bizObj = entryObj.getDynamicObject("biz");
            // A missing org or business type fails the whole record. The return comes before the
            // save, so rows changed for earlier entries are not stored either.
            if (orgObj == null || bizObj == null) {
                return false;
            }
            // The views of the business type are those view schemas whose treetypeid is its key.
            List<Object> viewIds = new ArrayList<>();
            for (DynamicObject viewObj : QueryServiceHelper.query("bos_org_viewschema", "id",
                    new QFilter[] {new QFilter("treetypeid", "=", bizObj.getPkValue())})) {
                viewIds.add(viewObj.get("id"));
            }
            for (DynamicObject structureObj : BusinessDataServiceHelper.load("bos_org_structure", "id,isfreeze,sealuptime",
                    new QFilter[] {new QFilter("org", "=", orgObj.getPkValue()), new QFilter("view", "in", viewIds)})) {
                structureObj.set("isfreeze", freeze);
                // Freezing stamps one time taken per record; unfreezing clears it.
                structureObj.set("sealuptime", freeze ? now : null);
                changedRows.add(structureObj);
            }
        }
        SaveServiceHelper.save(changedRows.toArray(new DynamicObject[0]));
        return true;
    }

    private boolean resetRoot(String number, String name) {
        DynamicObject oldRoot = BusinessDataServiceHelper.loadSingle(OrgUnitServiceHelper.getRootOrgId(), "bos_org");
        DynamicObject newRoot = BusinessDataServiceHelper.newDynamicObject("bos_org");
        newRoot.set("id", ORM.create().genLongId("bos_org"));
        newRoot.set("number", number);
        newRoot.set("name", name);
        for (DynamicObject structureObj : oldRoot.getDynamicObjectCollection("structure")) {
            // A row with a view parent is not a root of its view, so the new root goes only above
            // views where the old one is on top.
            if (structureObj.getDynamicObject("viewparent") != null) {
                continue;
            }
            // Each such view gets a row for the new root, and the old root's row now points at it
            // as parent.
            newRoot.getDynamicObjectCollection("structure").addNew().set("view", structureObj.getDynamicObject("view"));
            structureObj.set("viewparent", newRoot);
        }
        // Both orgs go to the resetroot operation, new root first, and its success alone decides
        // whether the record is carried out.
        return OperationServiceHelper.executeOperate(OrgChangeType.RESETROOT.getChangeType(), "bos_org",
                new DynamicObject[] {newRoot, oldRoot}, OperateOption.create()).isSuccess();
    }
}
