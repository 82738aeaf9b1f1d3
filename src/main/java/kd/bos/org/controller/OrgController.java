/*
 * Narrows the organisation list shown by a base-data picker by appending QFilters to the event's
 * filter list after the parent class has built its tree and list filters. Corporation forms get
 * fixed function and view parameters before the parent runs, so the parent reads the adjusted
 * values. Afterwards the view, freeze-state, leaf-only and range filters are added in turn, and
 * all of them combine on the same list.
 */
package kd.bos.org.controller;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;

/**
 * 组织查询控制器
 */
public class OrgController extends AbstractOrgController {

    @Override
    public final void buildBaseDataCoreFilter(BaseDataCustomControllerEvent baseDataCustomControllerArg) {
        //前端传过来的参数
        ListShowParameter listShowParameter = baseDataCustomControllerArg.getListShowParameter();

        //公司主数据固定使用法人组织职能及视图
        String formId = listShowParameter.getBillFormId();
        // The parameters are rewritten only when orgFuncId is not already 17, and this must happen
        // before the super call so that the inherited filter building sees the new values.
        if (Objects.equals(formId, "bos_org_corporation")
        		&& !Objects.equals(listShowParameter.getCustomParam("orgFuncId"), "17")) {
        	listShowParameter.setCustomParam("orgFuncId", "17");
        	listShowParameter.setCustomParam("orgViewSchemeNumber", "17");
        }
       
        //内部接口，添加树型、列表查询过滤
        super.buildBaseDataCoreFilter(baseDataCustomControllerArg);

        // The view number comes from the parent and is read only after super has run; a blank
        // value adds no view restriction.
        String orgViewNumber = getOrgViewNumber();
        if (StringUtils.isNotBlank(orgViewNumber)) {
        	QFilter filterOrg = OrgUtils.makeViewFilter(orgViewNumber);
            baseDataCustomControllerArg.getQfilters().add(filterOrg);
        }
        
        Object isOnlyShowDisabledOrg = listShowParameter.getCustomParam ( "isOnlyShowDisabledOrg" );
        // Only a Boolean true switches to showing just disabled organisations: for view type 15
        // the ids come from getBizFreezeOrgUnitIds, and for any other type from the structure
        // freeze flag.
        if (isOnlyShowDisabledOrg != null && (Boolean)isOnlyShowDisabledOrg) {
            if ( "15".equals ( getOrgViewType() ) ) {
                baseDataCustomControllerArg.getQfilters().add ( new QFilter ( "id", "in", getBizFreezeOrgUnitIds() ) );
            } else {
                baseDataCustomControllerArg.getQfilters().add ( new QFilter ( "structure.isfreeze", "=", Boolean.TRUE ) );
            }
        } else {
            // Otherwise frozen organisations are excluded unless isIncludeFreeze allows them.
            if (!isIncludeFreeze(baseDataCustomControllerArg)) {
                // 不显示冻结的组织
                baseDataCustomControllerArg.getQfilters().add(new QFilter("structure.isfreeze", "=", Boolean.FALSE));
            }
        }

        //只显示末级
        if (isOnlyDisplayOrgLeaves(listShowParameter)) {
            baseDataCustomControllerArg.getQfilters().add(new QFilter("structure.isleaf", "=", Boolean.TRUE));
        }

        //精准过滤
        Object rangeOrgList = listShowParameter.getCustomParams().get("range");
        // The range custom parameter is passed as-is into an id in filter, so it has to hold a
        // collection of organisation ids.
        if (rangeOrgList != null) {
            baseDataCustomControllerArg.getQfilters().add(new QFilter("id", "in", rangeOrgList));
        }
    }

}
