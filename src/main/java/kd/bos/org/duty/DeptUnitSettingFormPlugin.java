/*
 * Saves new relation records from the batch-setting form. For each entry row that has an org, it
 * builds one record of the dept relation entity: the row's org becomes the from-org, and the org
 * whose id the parent list passed as "orgNodeId" becomes the to-org. It copies the row's default
 * flag and saves all records in a single save operation. On success it notifies and refreshes the
 * parent, returns "success" and closes; on failure it shows the result. The two query methods
 * serve the base class's checks for already-assigned orgs and an existing default.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 描述：新增业务单元分配部门表单插件
 */
public class DeptUnitSettingFormPlugin extends AbstractOrgRelationSettingFormPlugin
{
    @Override
    protected String buildConfirmOverrideMsg() {
        return ResManager.getKDString("DeptUnitSettingFormPlugin_0", "bos-org-formplugin", new Object[0]);
    }

    @Override
    protected String buildAtLeastSelectOneMsg() {
        return ResManager.getKDString("DeptUnitSettingFormPlugin_1", "bos-org-formplugin", new Object[0]);
    }

    @Override
    protected String buildSelectAgainMsg() {
        return ResManager.getKDString("DeptUnitSettingFormPlugin_2", "bos-org-formplugin", new Object[0]);
    }

    // 保存组织关系
    @Override
    protected void saveOrgDuty(DynamicObjectCollection doc) {
        // 左树当前选中组织
        DynamicObject leftTreeOrgObj = BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf((String)this.getView().getFormShowParameter().getCustomParam("orgNodeId")), "bos_org");

        // One relation type object is shared by every record built in the loop below.
        DynamicObject unitDeptTypeRelationObj = this.getUnitDeptTypeRelationObj();

        List<DynamicObject> relationDataEntities = new ArrayList<>(doc.size());
        for (DynamicObject obj : doc)
        {
            DynamicObject org = obj.getDynamicObject("org");
            // Rows without an org are skipped; if every row is skipped, nothing is saved and a tip
            // is shown.
            if (org == null) {
                continue;
            }
            DynamicObject orgRelation = BusinessDataServiceHelper.newDynamicObject(AbstractOrgRelationTreeListPlugin.ENTITY_ORG_ORGRELATION_DEPT);
            orgRelation.set("typerelation", unitDeptTypeRelationObj);
            orgRelation.set("fromorg", org);
            orgRelation.set("toorg", leftTreeOrgObj);
            // The entry's default flag is written into the record's isdefaultfromorg field.
            orgRelation.set("isdefaultfromorg", obj.get(AbstractOrgRelationTreeListPlugin.IS_DEFAULT_TO_ORG));
            relationDataEntities.add(orgRelation);
        }
        if (relationDataEntities.isEmpty()) {
            this.getView().showTipNotification(this.buildAtLeastSelectOneMsg());
            return;
        }

        OperateOption operateOption = OperateOption.create();
        // "source" is "addnew" here, and the app id is passed as "appnumber" with the save.
        operateOption.setVariableValue("source", "addnew");
        operateOption.setVariableValue("appnumber", this.getView().getFormShowParameter().getAppId());

        OperationResult operationResult =
            OperationServiceHelper.executeOperate("save", AbstractOrgRelationTreeListPlugin.ENTITY_ORG_ORGRELATION_DEPT,
                relationDataEntities.toArray(new DynamicObject[relationDataEntities.size()]), operateOption);

        if (operationResult.isSuccess()) {
            String pageId = this.getView().getFormShowParameter().getParentPageId();
            // The parent view is fetched without plugins; sendFormAction pushes the notification
            // to it, and a missing parent is skipped.
            IFormView parentView = this.getView().getViewNoPlugin(pageId);
            if (null != parentView) {
                parentView.showSuccessNotification(BaseMessage.getMessage("M00021"));
                this.getView().sendFormAction(parentView);
            }
            // Data is returned to the parent before close, and this happens only after a
            // successful save.
            this.getView().returnDataToParent("success");
            this.getView().close();

        } else {
            this.getView().showOperationResult(operationResult);
        }

    }

    /**
     * 获取已分配给指定组织的所有分配组织ID
     * 
     * @param typeRelation 关系类型
     * @param toOrgId 所属组织
     */
    @Override
    protected Set<Long> getToOrgsByFromOrg(String typeRelation, Long toOrgId){
        // Returns the fromorg ids of relation records that have the given relation type and toorg;
        // the set removes duplicates.
        Set<Long> fromOrgIds = new HashSet<>();
        String selFields = "id,typerelation,toorg,fromorg";
        // typeRelation must be a numeric string, because Long.valueOf throws otherwise.
        QFilter typeRelationFilter = new QFilter("typerelation", "=", Long.valueOf(typeRelation));
        QFilter toOrgFilter = new QFilter("toorg", "=", toOrgId);
        QFilter[] filters = new QFilter[]{ typeRelationFilter, toOrgFilter };
        List<DynamicObject> dcs =
            QueryServiceHelper.query(AbstractOrgRelationTreeListPlugin.ENTITY_ORG_ORGRELATION_DEPT, selFields, filters);
        dcs.forEach(p -> fromOrgIds.add(p.getLong("fromorg")));
        return fromOrgIds;
    }

    @Override
    protected Boolean defaultToOrgSetted(Long orgId, DynamicObjectCollection doc) {
        // True only when the org already has a default record of the fixed relation type and at
        // least one entry row is marked default. Example: an existing default plus two unmarked
        // rows gives false.
        QFilter[] qFilters =
            {   new QFilter("toorg", "=", orgId),
                new QFilter("typerelation", "=", 585511977942548480L),
                new QFilter("isdefaultfromorg", "=", "1") };

        return QueryServiceHelper.exists(AbstractOrgRelationTreeListPlugin.ENTITY_ORG_ORGRELATION_DEPT, qFilters)
            && doc.stream()
                .filter(obj -> obj.getBoolean(AbstractOrgRelationTreeListPlugin.IS_DEFAULT_TO_ORG))
                .count() > 0;
    }
}
