/*
 * The org rules of a save: OrgValidator before saving, with every failure reported against its org
 * through this validator, which the later validators of the save share.
 */
package kd.bos.org.opplugin.save;

import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

public class OrgSaveOpValidator extends AbstractOrgOpValidator {

    public OrgSaveOpValidator(OrgOpContext orgOpContext) {
        super(orgOpContext);
    }

    @Override
    public void validate() {
        orgOpContext.setValidatorHandler(this::addErrorMessage);
        new OrgValidator(orgOpContext, dataEntities, true).validate();
    }
}
