/*
 * The view-building rule of one org: it may stand in each view once. Returns its structure rows by
 * view id.
 */
package kd.bos.org.opplugin.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * Reports each view met more than once through the context's validator handler without stopping,
 * so every duplicate gets a message and the map is still returned.
 */
public class OrgViewValidator {

    private final OrgOpContext orgOpContext;
    private final ExtendedDataEntity dataEntity;

    public OrgViewValidator(OrgOpContext orgOpContext, ExtendedDataEntity dataEntity) {
        this.orgOpContext = orgOpContext;
        this.dataEntity = dataEntity;
    }

    public Map<Long, DynamicObject> validate() {
        Map<Long, DynamicObject> viewStructureMap = new HashMap<>();
        for (DynamicObject structureObj : dataEntity.getDataEntity().getDynamicObjectCollection("structure")) {
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            // A row with no view is left out of the map and never counts as a duplicate.
            if (viewObj == null) {
                continue;
            }
            // putIfAbsent keeps the first row: for rows A then B in view 1, the map holds A and B
            // raises one error.
            if (viewStructureMap.putIfAbsent(viewObj.getLong("id"), structureObj) != null) {
                orgOpContext.getValidatorHandler().handle(dataEntity,
                        ResManager.getKDString("OrgViewValidator_0", "bos-org-opplugin", viewObj.getString("name")));
            }
        }
        return viewStructureMap;
    }
}
