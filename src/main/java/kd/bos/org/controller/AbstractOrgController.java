/*
 * Base of the base-data controllers of organizations: resolves the org function and view a picker
 * or list shows (custom parameters orgFuncId and orgViewSchemeNumber, else "15" and its default
 * view) and limits the rows to the orgs OrgControllerFilter allows, cached in the page of the
 * plugin that asks.
 */
package kd.bos.org.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.controller.filter.OrgControllerFilter;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractOrgController extends AbstractBasedataController {

    private String orgViewType;
    private String orgViewNumber;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        Map<String, String> orgView = OrgBillListCommon.getInitializeOrgView(listShowParameter, "15");
        orgViewType = orgView.get("orgFuncId");
        orgViewNumber = orgView.get("orgViewSchemeNumber");
        IPageCache pageCache = event.getSource() instanceof AbstractFormPlugin ? ((AbstractFormPlugin) event.getSource()).getPageCache() : null;
        Set<Long> orgIds = new OrgControllerFilter(listShowParameter, pageCache, orgViewNumber).getOrgIdFilterSet();
        if (orgIds != null) {
            event.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    protected String getOrgViewType() {
        return orgViewType;
    }

    protected String getOrgViewNumber() {
        return orgViewNumber;
    }

    /** The orgs frozen as business units: frozen in the org unit view (15). */
    protected List<Long> getBizFreezeOrgUnitIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view", "=", 15L), new QFilter("isfreeze", "=", Boolean.TRUE)})) {
            ids.add(row.getLong("org"));
        }
        return ids;
    }

    /** Whether frozen orgs are shown too (custom parameter isIncludeFreeze). */
    protected boolean isIncludeFreeze(BaseDataCustomControllerEvent event) {
        return Boolean.parseBoolean(String.valueOf((Object) event.getListShowParameter().getCustomParam("isIncludeFreeze")));
    }

    /** Whether only leaf orgs are shown (custom parameter isOnlyDisplayOrgLeaves). */
    protected boolean isOnlyDisplayOrgLeaves(ListShowParameter listShowParameter) {
        return Boolean.parseBoolean(String.valueOf((Object) listShowParameter.getCustomParam("isOnlyDisplayOrgLeaves")));
    }
}
