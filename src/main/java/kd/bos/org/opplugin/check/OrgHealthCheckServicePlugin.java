/*
 * Operation plugin for the health check: it reduces the prepared fields to id only and, after the
 * base validators, adds an OrgHealthCheckValidator built from the inherited orgOpContext.
 */
package kd.bos.org.opplugin.check;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.org.opplugin.AbstractOrgOpPlugin;

public class OrgHealthCheckServicePlugin extends AbstractOrgOpPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().clear();
        e.getFieldKeys().add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new OrgHealthCheckValidator(orgOpContext));
    }
}
