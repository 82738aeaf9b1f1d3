/*
 * The freeze operation of admin orgs: freezes their view-1 structure, checked by
 * AdminOrgFreezeOpValidator.
 */
package kd.bos.org.opplugin.freeze;

import kd.bos.entity.validate.AbstractValidator;

public class AdminOrgFreezeOpPlugin extends AbstractAdminOrgFreezeOpPlugin {

    @Override
    protected boolean isFreeze() {
        return true;
    }

    @Override
    protected AbstractValidator getAbstractValidator() {
        return new AdminOrgFreezeOpValidator(orgOpContext);
    }
}
