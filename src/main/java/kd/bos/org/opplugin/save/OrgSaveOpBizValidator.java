/*
 * The place of the business-function checks of a save. The business flags of an org follow from
 * its views (OrgSaveOpPropertyChangeService) and its views are checked by OrgValidator, so this
 * code has no further business check.
 */
package kd.bos.org.opplugin.save;

import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

public class OrgSaveOpBizValidator extends AbstractOrgOpValidator {

    public OrgSaveOpBizValidator(OrgOpContext orgOpContext) {
        super(orgOpContext);
    }

    @Override
    public void validate() {
        // no business-function check beyond the org rules
    }
}
