/*
 * Lists corporation records and opens the corporation-unit tree form for the ones chosen. Opening
 * a bill always goes to a fixed form in view-only status. After a successful "corporationunit"
 * operation, it collects org ids and passes them to a modal form as a custom parameter. With rows
 * selected, the ids are checked against bos_org and any invalid one blocks the form. With nothing
 * selected, every qualifying org in view 1 is used. Both paths show a message and return null when
 * they cannot supply ids, so null always means "stop, the user was already told".
 */
package kd.bos.org.corporation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务单元人事主体列表插件
 */
public class OrgCorporationListPlugin extends AbstractListPlugin {

    /**
     * Form id and status are set after super runs, so these values override anything the base
     * class put on the parameter.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 强制以查看状态打开人事主体表单
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        parameter.setFormId("bos_org_corporation");
        parameter.setStatus(OperationStatus.VIEW);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A null result is treated like a failed one, so nothing opens unless the operation
        // reports success.
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }

        // Objects.equals is null-safe, so a missing operate key simply does nothing.
        if (Objects.equals("corporationunit", args.getOperateKey())) {
            this.showCorporationUnitForm();
        }
    }

    /**
     * 业务单元人事主体
     */
    private void showCorporationUnitForm() {
        // A non-null list is never empty here: the fallback query returns null when empty, and the
        // selection path returns the non-empty selection.
        List<Long> orgIds = this.getSelectedOrgIds();
        if (orgIds == null) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_org_corporationunit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 向页面传递参数，控制左侧树形视图展示哪些节点
        formShowParameter.setCustomParam("sourceTreeViewRange", orgIds);
        getView().showForm(formShowParameter);
    }


    /**
     * 获取选中的主体
     *
     * @return 有效的人事主体Id列表
     */
    private List<Long> getSelectedOrgIds() {
        // The selected rows' primary keys are cast straight to Long, so every key in this list
        // must be a Long value.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelect = billList.getSelectedRows();
        if (Utils.isListEmpty(listSelect)) {
            // 没有选中任何主体，取行政组织视图下所有有效的非业务组织人事主体
            return this.getAllNotOrgUnitCorporationIds();
        }
        int nSize = listSelect.size();
        List<Long> ids = new ArrayList<>(nSize);
        for (ListSelectedRow row : listSelect) {
            ids.add((Long) row.getPrimaryKeyValue());
        }
        // When all pass, the result is the selection list itself, not a filtered copy; a single
        // invalid id makes the whole call return null.
        return this.getValidCorporationIds(ids);
    }

    /**
     * 取行政组织视图下所有有效的非业务组织人事主体
     *
     * @return 返回有效的 人事主体Id 列表
     */
    private List<Long> getAllNotOrgUnitCorporationIds() {
        List<Long> ids = new ArrayList<>(16);
        // Keeps orgs that are not business orgs, are flagged fiscorporation, are enabled, and have
        // a structure that is not frozen and belongs to view 1.
        QFilter isbizorgFilter = new QFilter("isbizorg", "=", false);
        QFilter fiscorporationFilter = new QFilter("fiscorporation", "=", true);
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter isfreezeFilter = new QFilter("structure.isfreeze", "=", false);
        QFilter viewFilter = new QFilter("structure.view", "=", 1L);
        QFilter[] filters = new QFilter[]{isbizorgFilter, fiscorporationFilter, enableFilter, isfreezeFilter, viewFilter};
        String selectFields = "id";
        // try-with-resources closes the DataSet even if reading a row throws; the first argument
        // only names the query and the empty string sets no ordering.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgCorporationListPlugin.getAllNotOrgUnitCorporationIds", "bos_org", selectFields, filters, "")) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.getKDString("BosOrgFormplugin_61", "bos-org-formplugin"));
            return null;
        }
        return ids;
    }

    /**
     * 校验选中的人事主体是否有效
     *
     * @param ids 选中的人事主体Id列表
     * @return 有效的人事主体Id列表
     */
    private List<Long> getValidCorporationIds(final List<Long> ids) {
        // Checks are ordered business org, then disabled, then frozen, so each row reports only
        // its first failure. For example, an org that is both disabled and frozen gets only the
        // disabled message. Ids with no structure in view 1 or 15 return no row and are passed
        // through unchecked.
        int nSize = ids.size();
        // 弹框提示无效的主体
        OperationResult operationResult = new OperationResult();
        List<OperateErrorInfo> errorInfos = new ArrayList<>(nSize);
        operationResult.setAllErrorInfo(errorInfos);

        Set<Long> invalidIds = new HashSet<>(nSize);
        // 查询选中的、隶属于指定视图下的人事主体
        String selectFields = "id,number,enable,isbizorg,structure.isfreeze isfreeze";
        QFilter idFilter = new QFilter("id", "in", ids);
        QFilter viewFilter = new QFilter("structure.view", "in", new Object[]{1L, 15L});
        QFilter[] filters = new QFilter[]{idFilter, viewFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgCorporationListPlugin.getValidCorporationIds", "bos_org", selectFields, filters, "")) {
            String errorMsg;
            for (Row row : dataSet) {
                errorMsg = null;
                Long orgId = row.getLong("id");
                String number = row.getString("number");
                if (row.getBoolean("isbizorg")) {
                    errorMsg = ResManager.getKDString("BosOrgFormplugin_62", "bos-org-formplugin", number);
                } else if (!row.getBoolean("enable")) {
                    errorMsg = ResManager.getKDString("BosOrgFormplugin_63", "bos-org-formplugin", number);
                } else if (row.getBoolean("isfreeze")) {
                    errorMsg = ResManager.getKDString("BosOrgFormplugin_64", "bos-org-formplugin", number);
                }
                // 加入错误信息列表中
                if (errorMsg != null && invalidIds.add(orgId)) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Warning);
                    operateErrorInfo.setMessage(errorMsg);
                    errorInfos.add(operateErrorInfo);

                    // Any single warning marks the result as failed, which is what decides between
                    // showing the dialog and returning the ids.
                    operationResult.setSuccess(false);
                }
            }
        }
        if (!operationResult.isSuccess()) {
            // The count is the number of distinct invalid orgs. For example, 3 selected ids with 2
            // invalid gives a count of 2.
            operationResult.setBillCount(invalidIds.size());
            this.getView().showOperationResult(operationResult);
            return null;
        }
        return ids;
    }


}
