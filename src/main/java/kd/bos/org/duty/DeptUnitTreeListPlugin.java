/*
 * Configures the base tree list for this list by overriding its hooks: org view type "01" and
 * schema 1 for the tree, "toorg" as the field that links records to tree nodes and
 * "isdefaultfromorg" as the default flag, plus its own batch and jump form ids and message keys.
 */
package kd.bos.org.duty;

import kd.bos.dataentity.resource.ResManager;

/** 
 * 描述： 业务单元分配部门管理列表.
 */
public class DeptUnitTreeListPlugin extends AbstractOrgRelationTreeListPlugin
{
    @Override
    public String getNewBatchFormId() {
        return "bos_org_deptunittscopeset";
    }

    @Override
    public String getJumpTreeListFormId() {
        return "bos_org_detp_treelist";
    }

    @Override
    public String getJumpBillFormId() {
        return "bos_org_orgrelation_dept";
    }

    /**
     * Overridden together with getSchemaId, because the tree params use the schema while
     * descendant lookups and searches use the view type.
     */
    @Override
    public String getOrgViewType() {
        return "01";
    }

    @Override
    public long getSchemaId() {
        return 1L;
    }

    @Override
    public String getAssignOrgField() {
        // With "toorg", list filters and listRowClick select records by their to-org, the same
        // field the settings plugin fills with the tree org.
        return "toorg";
    }

    @Override
    public String getDefaultOrgField() {
        return "isdefaultfromorg";
    }

    @Override
    public String buildDefaultOrgSuccessMsg() {
        return ResManager.getKDString("DeptUnitTreeListPlugin_0", "bos-org-formplugin", new Object[0]);
    }

    @Override
    public String buildConfirmOverrideMsg() {
        return ResManager.getKDString("DeptUnitTreeListPlugin_1", "bos-org-formplugin", new Object[0]);
    }

    @Override
    public String buildCurrOrgIsDefaultMsg() {
        return ResManager.getKDString("DeptUnitTreeListPlugin_2", "bos-org-formplugin", new Object[0]);
    }

    @Override
    String buildCancelDefaultOrgSuccessMsg() {
        return ResManager.getKDString("DeptUnitTreeListPlugin_3", "bos-org-formplugin", new Object[0]);
    }

    @Override
    String buildNoDefaultOrgToCancelMsg() {
        return ResManager.getKDString("DeptUnitTreeListPlugin_4", "bos-org-formplugin", new Object[0]);
    }

}
