/*
 * Runs the organization unit tree list with the view type and view number fixed to "15" and the
 * isOrgBaseAdmin flag set. The bar_orgunit and tblmaintain toolbar items open the
 * bos_org_viewschema_ou modal and the bos_org_viewschema_biz tab, and the click event is
 * cancelled. Closing the modal with a returned ischanged key re-clicks the focused tree node, or
 * the root, to refresh the list. Enable and disable operations refresh the tree for the succeeded
 * ids, and export results have each organization's structure rows filtered and reordered.
 */
package kd.bos.orgview.orgunit;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orgview.OrgViewTreeListPlugin;

/**
 * 组织单元基础资料树列表
 *
 */
public class OrgUnitTreeListPlugin extends OrgViewTreeListPlugin {
	private static final String BAR_ORGUNIT = "bar_orgunit";

	@Override
	public void initializeOrgView() {
		// Sets the view type and view number to "15" and marks the show parameter with
		// isOrgBaseAdmin true.
		this.setOrgViewType("15");
		this.setOrgViewNumber("15");
		this.getView().getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
	}

	@Override
	public void beforeItemClick(final BeforeItemClickEvent evt) {
		switch (evt.getItemKey().toLowerCase()) {
		// tblclose returns before the base handler, so neither it nor the cases below see that
		// click.
		case "tblclose":
			return;
		default:
			break;
		}

		// Base handling runs first; the two keys below then cancel the event after opening their
		// form.
		super.beforeItemClick(evt);

		// ignoreCase
		switch (evt.getItemKey().toLowerCase()) {
		// The key is lowercased before matching, which works because bar_orgunit is itself
		// lowercase.
		case BAR_ORGUNIT:
			this.showOrgUnitEdit();
			evt.setCancel(true);
			break;
		case "tblmaintain":
			this.maintainOrgView();
			evt.setCancel(true);
			break;
		default:
			break;
		}
	}

	/**
	 * 编辑页以新标签页打开，并使用列表对应的单据表单
	 *
	 */
	@Override
	public void addEditShowFormParameter(final BaseShowParameter parameter) {
		// A null parameter is ignored; otherwise the edit form opens in a new main tab using the
		// list's bill form id.
		if (parameter != null) {
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			parameter.setFormId(listShowParameter.getBillFormId());
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		super.closedCallBack(e);

		String actionId = e.getActionId();
		if (BAR_ORGUNIT.equals(actionId)) {
			Object returnData = e.getReturnData();
			// The tree is refreshed only when the modal returns a map containing ischanged,
			// whatever that key's value is.
			if (returnData == null) {
				return;
			}
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!returnDataMap.containsKey("ischanged")) {
				return;
			}

			TreeView treeView = this.getTreeListView().getTreeView();
			String focusNodeId = treeView.getTreeState().getFocusNodeId();
			if (StringUtils.isBlank(focusNodeId)) {
				// With no focused node the root's id is used, so the tree model needs a root here.
				focusNodeId = this.getTreeModel().getRoot().getId();
			}
			treeView.treeNodeClick("", focusNodeId);
		}
	}

	private void showOrgUnitEdit() {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bos_org_viewschema_ou");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.getKDString("OrgUnitTreeListPlugin_0", "bos-org-formplugin"));
		// The action id bar_orgunit is what closedCallBack matches to refresh the tree.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, BAR_ORGUNIT));

		this.getView().showForm(formShowParameter);
	}

	/**
	 * 设置组织职能维护
	 *
	 */
	private void maintainOrgView() {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bos_org_viewschema_biz");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(formShowParameter);
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A missing operation result skips the refresh.
		if (operationResult == null) {
			return;
		}
		List<Object> successPkIds = operationResult.getSuccessPkIds();

		// The flag is false for enable and true for disable; other operations refresh nothing
		// here.
		if ("enable".equals(args.getOperateKey())) {
			this.refreshTreeAfterDoOperation(successPkIds, false, "enable");
		} else if ("disable".equals(args.getOperateKey())) {
			this.refreshTreeAfterDoOperation(successPkIds, true, "disable");
		}
	}

	@Override
	public boolean isUseDefaultClickEvent() {
		return true;
	}

	/**
	 * 导出查询后对数据进行处理
	 *
	 */
	@Override
	protected void rebuildAfterQueryOfExport(final DynamicObject[] queryValues) {
		// For each exported organization, structure rows are dropped when their view has id 1 or a
		// number that is not base-maintained. The remaining rows with a view are put back with
		// "15" first, then ordered by view number. Rows without a view stay where they are.
		Map<String, DynamicObject> notBaseMaintainViewNumberMap = OrgUtils.getNotBaseMaintainViewMap();

		TreeMap<String, DynamicObject> structureMap = new TreeMap<>();
		for (DynamicObject orgObj : queryValues) {
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");

			// One map is reused for all organizations, so it is cleared first.
			structureMap.clear();
			for (Iterator<DynamicObject> iterator = structureCol.iterator(); iterator.hasNext();) {
				DynamicObject structureObj = iterator.next();
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				// Rows without a view skip the removal below and so remain in the collection.
				if (viewObj == null) {
					continue;
				}

				// 排除id为1的视图和非基础资料维护的视图
				boolean remove = false;
				if (viewObj.getLong("id") == 1L) {
					remove = true;
				} else if (notBaseMaintainViewNumberMap != null
						&& notBaseMaintainViewNumberMap.containsKey(viewObj.getString("number"))) {
					remove = true;
				}

				if (!remove) {
					// Keyed by view number, so two rows with the same number keep only the last
					// one.
					structureMap.put(viewObj.getString("number"), structureObj);
				}

				// 全部转移至遍历结束后再添加
				iterator.remove();
			}
			// 编码为15的视图结构放在首位，其余按编码排序追加
			DynamicObject structureObj = structureMap.remove("15");
			// E.g. rows [20, no view, 15, id 1] leave [no view], then become [15, no view, 20];
			// the id-1 row is gone.
			if (structureObj != null) {
				structureCol.add(0, structureObj);
			}
			// TreeMap values come in ascending string order of view number, e.g. "100" before
			// "20".
			structureCol.addAll(structureMap.values());
		}
	}
}
