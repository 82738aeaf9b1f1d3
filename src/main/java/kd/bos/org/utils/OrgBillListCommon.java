/*
 * Helpers of the org lists and pickers: the view they start in, whether they show disabled orgs,
 * and the orgs the user may pick.
 */
package kd.bos.org.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgBillListCommon {

    /**
     * The org function (orgFuncId, default the given type) and the view (orgViewSchemeNumber,
     * default the function's default view) a list opens in.
     */
    public static Map<String, String> getInitializeOrgView(FormShowParameter formShowParameter, String defaultType) {
        Object orgFuncId = formShowParameter.getCustomParam("orgFuncId");
        String orgViewType = StringUtils.isBlank(orgFuncId) ? defaultType : orgFuncId.toString();
        Object orgViewSchemeNumber = formShowParameter.getCustomParam("orgViewSchemeNumber");
        String orgViewNumber = StringUtils.isBlank(orgViewSchemeNumber) ? null : orgViewSchemeNumber.toString();
        if (orgViewNumber == null) {
            DynamicObject viewObj = QueryServiceHelper.queryOne("bos_org_viewschema", "number",
                    new QFilter[] {new QFilter("treetype", "=", orgViewType), new QFilter("isdefault", "=", Boolean.TRUE)});
            orgViewNumber = viewObj == null ? orgViewType : viewObj.getString("number");
        }
        Map<String, String> orgView = new HashMap<>(2);
        orgView.put("orgFuncId", orgViewType);
        orgView.put("orgViewSchemeNumber", orgViewNumber);
        return orgView;
    }

    /** Whether the list shows disabled and frozen orgs (its "show disabled" box). */
    public static boolean isIncludeFreeze(IDataModel model) {
        return model.getProperty("isshowdisabled") != null && Boolean.TRUE.equals(model.getValue("isshowdisabled"));
    }

    /** The orgs of the view the current administrator governs, null for all. */
    public static List<Long> getPermOrgs(IFormView view, String orgViewNumber, Map<String, Object> customParams, boolean isF7) {
        HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(RequestContext.get().getCurrUserId(), orgViewNumber, false);
        return result.hasAllOrgPerm() ? null : result.getHasPermOrgs();
    }
}
