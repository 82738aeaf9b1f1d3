/*
 * Base of the organization validators: they share the operation's OrgOpContext, and every org
 * they reject is added to its error ids, which later steps skip.
 */
package kd.bos.org.opplugin;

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
}
