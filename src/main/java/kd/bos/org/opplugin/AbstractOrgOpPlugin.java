/*
 * Base of the organization operation plug-ins: it creates the operation's OrgOpContext before the
 * validators are added, so every validator and step of the operation shares it, and hands the
 * after-transaction event on to afterOrgExecuteOperationTransaction.
 */
package kd.bos.org.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.org.opplugin.model.OrgOpContext;

public abstract class AbstractOrgOpPlugin extends AbstractOperationServicePlugIn {

    protected OrgOpContext orgOpContext;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        orgOpContext = new OrgOpContext(getOperationKey(), "bos_adminorg".equals(getBillEntityType().getName()));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        afterOrgExecuteOperationTransaction(e);
    }

    protected void afterOrgExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
