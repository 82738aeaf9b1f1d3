/*
 * Base of the organization validators: they share the operation's OrgOpContext, and every org
 * they reject is added to its error ids, which later steps skip.
 */
package kd.bos.org.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

public abstract class AbstractOrgOpValidator extends AbstractValidator {

    protected final OrgOpContext orgOpContext;

    public AbstractOrgOpValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
    }

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        // A check that cannot name its org has nothing to reject.
        if (dataEntity == null) {
            return;
        }
        orgOpContext.getErrorIds().add(dataEntity.getDataEntity().getLong("id"));
        super.addErrorMessage(dataEntity, message);
    }

    /** An error that names the org it concerns, as a message from elsewhere (a service) may not. */
    protected void addOrgErrorMessage(ExtendedDataEntity dataEntity, String message) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        addErrorMessage(dataEntity, ResManager.getKDString("AbstractOrgOpValidator_1", "bos-org-opplugin",
                orgObj.getString("number"), orgObj.getString("name"), message));
    }

    /** The org's view-1 (admin) structure row; an org without one is refused and gets null. */
    protected DynamicObject validateAdminOrgStructure(ExtendedDataEntity dataEntity) {
        DynamicObject orgObj = dataEntity.getDataEntity();
        for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            if (viewObj != null && viewObj.getLong("id") == 1L) {
                return structureObj;
            }
        }
        addErrorMessage(dataEntity, ResManager.getKDString("AbstractOrgOpValidator_0", "bos-org-opplugin", orgObj.getString("name")));
        return null;
    }
}
