/*
 * Sets an org's place in its views from the parent chosen on its form: before a save, the parent
 * is checked (it must stand, unfrozen, in each view the form handles, and not be the org itself),
 * and the structure row of each of those views, created when missing, takes it as its parent.
 * Subclasses narrow the views and how rows take the parent.
 */
package kd.bos.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitStructureCreateFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        validateParent(args);
        if (args.isCancel()) {
            return;
        }
        DynamicObject parentObj = (DynamicObject) getModel().getValue("parent");
        long parentId = parentObj == null ? 0L : parentObj.getLong("id");
        Map<Long, DynamicObject> existsViewStructureMap = getExistsViewStructureMap();
        for (DynamicObject viewObj : BusinessDataServiceHelper.load("bos_org_viewschema", "id", new QFilter[] {getCheckedViewFilter()})) {
            long viewId = viewObj.getLong("id");
            DynamicObject structureObj = existsViewStructureMap.get(viewId);
            if (structureObj == null) {
                structureObj = getModel().getEntryEntity("structure").addNew();
                structureObj.set("view", viewObj);
            }
            setStructureParent(structureObj, viewId, parentId);
        }
    }

    protected void validateParent(BeforeDoOperationEventArgs operationEvent) {
        validateParent(operationEvent, "M00011");
    }

    /** Refuses the save, with the message of the code, when the parent cannot take the org. */
    protected void validateParent(BeforeDoOperationEventArgs operationEvent, String msgCode) {
        DynamicObject parentObj = (DynamicObject) getModel().getValue("parent");
        if (parentObj == null) {
            return;
        }
        boolean valid = !parentObj.getPkValue().equals(getModel().getDataEntity().getPkValue());
        for (DynamicObject viewObj : BusinessDataServiceHelper.load("bos_org_viewschema", "id", new QFilter[] {getCheckedViewFilter()})) {
            valid = valid && QueryServiceHelper.exists("bos_org_structure", new QFilter[] {new QFilter("org", "=", parentObj.getPkValue()),
                new QFilter("view", "=", viewObj.getPkValue()), new QFilter("isfreeze", "=", Boolean.FALSE)});
        }
        if (!valid) {
            getView().showTipNotification(OrgMessage.getMessage(msgCode, parentObj.getString("name")));
            operationEvent.setCancel(true);
        }
    }

    /** The views the form handles: the default views. */
    protected QFilter getCheckedViewFilter() {
        return new QFilter("isdefault", "=", Boolean.TRUE);
    }

    /** The org's structure rows by view id. */
    protected Map<Long, DynamicObject> getExistsViewStructureMap() {
        Map<Long, DynamicObject> structureMap = new HashMap<>();
        for (DynamicObject structureObj : getModel().getEntryEntity("structure")) {
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj != null) {
                structureMap.putIfAbsent(viewObj.getLong("id"), structureObj);
            }
        }
        return structureMap;
    }

    protected void setStructureParent(DynamicObject structureObj, long viewId, long currentParentId) {
        setCurrentParent(structureObj, currentParentId);
    }

    /** The row's parent becomes the org (none for 0). */
    protected DynamicObject setCurrentParent(DynamicObject structureObj, long parentId) {
        structureObj.set("viewparent", parentId == 0L ? null : BusinessDataServiceHelper.loadSingle(parentId, "bos_org"));
        return structureObj;
    }
}
