/*
 * Narrows the generic org unit structure form to the view with id 1: the checked-view filter, the
 * existing-structure map and parent assignment all apply only to that view, and parent validation
 * uses the M00011 message.
 */
package kd.bos.orgview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.org.OrgUnitStructureCreateFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 我的行政组织结构编辑插件
 *
 */
public class AdminOrgStructureCreateFormPlugin extends OrgUnitStructureCreateFormPlugin {

    @Override
    protected void validateParent(BeforeDoOperationEventArgs operationEvent) {
        this.validateParent(operationEvent, "M00011");
    }

    @Override
    protected QFilter getCheckedViewFilter() {
        return new QFilter("id", "=", 1L);
    }

    /**
     * 值构造：当前方案、可见的行政组织结构
     * @return 当前方案、可见的行政组织结构
     */
    @Override
    protected Map<Long, DynamicObject> getExistsViewStructureMap() {
        DynamicObjectCollection currentStructureCol = this.getModel().getEntryEntity("structure");
        Map<Long, DynamicObject> currentStructureMap = new HashMap<>(currentStructureCol.size());
        Iterator<DynamicObject> iterator = currentStructureCol.iterator();
        // Rows with no view are removed from the model's structure entry itself, not just skipped;
        // the loop stops at the first row whose view id is 1, so later rows are not checked and
        // the map holds at most that one row, keyed 1L.
        while (iterator.hasNext()) {
            DynamicObject structureObj = iterator.next();
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj == null) {
                iterator.remove();
                continue;
            }
            if (viewObj.getLong("id") == 1L) {
                currentStructureMap.put(1L, structureObj);
                break;
            }
        }
        return currentStructureMap;
    }

    @Override
    protected void setStructureParent(DynamicObject structureObj, long viewId, long currentParentId) {
        // Parents are set only for view 1; calls for other views change nothing.
        if (viewId == 1L) {
            this.setCurrentParent(structureObj, currentParentId);
        }
    }
}
