/*
 * Base service plugin for organization freeze operations that also loads the org field when the
 * operation option marks the call as coming from the administrative organization structure list.
 */
package kd.bos.org.opplugin.freeze;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public abstract class AbstractOrgFreezeOpServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 来自行政组织结构列表时需加载组织字段
        String fromAdminOrgStructureParam = getOption().getVariableValue("_from_adminorg_structure_list_", Boolean.FALSE.toString());
        boolean isFromAdminOrgStructureParam = Boolean.parseBoolean(fromAdminOrgStructureParam);
        if (isFromAdminOrgStructureParam) {
            e.getFieldKeys().add("org");
        }
    }
}
