/*
 * Runs an organization picker list with a tree. When data is created, it fills the cmborgtypelst
 * combo with function entries from OrgUnitServiceHelper, preselects the current view type, and
 * hides the combo when the page cache flags it locked. Changing the combo calls changeViewType
 * under a loading message. That call stores the new view type, may reset disabled-org display,
 * reloads the default view schema and title, and rebuilds the tree from a new root.
 * updateOrgViewAndGetTitle shares state through the page cache entries titleChangeView and pageId
 * plus .orgViewPropertyName, and through the parent page cache. setFilter narrows the rows to the
 * subtree of an initRootOrgId parameter unless showallorg is ticked.
 */
package kd.bos.orgview.orgf7treelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.Utils;
import kd.bos.orgview.OrgViewTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * lock type func
 */
public class OrgF7ViewListFormPlugin extends OrgViewTreeListPlugin {

	/**
	 * Key of the combo whose value is the selected view type; it is filled in afterCreateNewData,
	 * read in changeViewType and watched in propertyChanged.
	 */
	public static final String ORGVIEW_COMLISTID = "cmborgtypelst";

	/**
	 * 功能ID: 组织树种类型父页面缓存
	 */
	public static final String KEY_FUN_PARENTPAGECACHE = "orgF7SelViewTreeType";

	/**
	 * 参数: 是否显示管理视角的组织视图类型 (默认显示)
	 */
	public static final String PARAM_SHOW_ADMIN_ORG_VIEW_TYPE = "showAdminOrgViewType";

	/**
	 * 参数: 是否递归子孙层级
	 */
	public static final String PARAM_IS_INCLUDE_ALL_SUB = "isIncludeAllSub";

	/**
	 * Filled lazily by isLockDutyCombo from the page cache entry islockfunc; null means not yet
	 * read, and once set it stays fixed for this plugin instance.
	 */
	private Boolean isLockDutyCombo;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = listShowParameter.getCustomParams();

		// 允许包含下级
		enableIncludeSubOrgButton(customParams);
		// Items and a default are built only while the combo holds no value, so a value that is
		// already chosen is kept.
		if (this.getModel().getValue(ORGVIEW_COMLISTID) == null) {
			// 设置value
			this.setOrgBizComboEdit(this.getOrgBizList(customParams));
			this.setComDefaultValue();
		}
		// 锁定下拉列表
		if (this.isLockDutyCombo()) {
			// Hiding the combo keeps its value, so the current view type still drives
			// updateOrgViewAndTitle below.
			this.getView().setVisible(Boolean.FALSE, new String[] { ORGVIEW_COMLISTID });
		}

		// Runs last so the title and view number reflect the view type settled above.
		updateOrgViewAndTitle();
	}

	/**
	 * Returns true only when the cached islockfunc text parses as true, ignoring case. A missing
	 * entry yields false, because Boolean.valueOf(null) is false.
	 */
	private Boolean isLockDutyCombo() {
		if (isLockDutyCombo != null) {
			return isLockDutyCombo;
		}
		String isLockFuncObj = this.getPageCache().get("islockfunc");
		if (isLockFuncObj == null) {
			isLockDutyCombo = Boolean.FALSE;
		}
		isLockDutyCombo = Boolean.valueOf(isLockFuncObj);

		return isLockDutyCombo;
	}

	/**
	 * 是否激活包含下级checkbox
	 *
	 * @param customParams
	 */
	private void enableIncludeSubOrgButton(Map<String, Object> customParams) {
		// 初始化是否展示全部
		Object isIncludeAllSub = customParams.get(OrgF7ViewListFormPlugin.PARAM_IS_INCLUDE_ALL_SUB);
		// Any value whose text is true ignoring case ticks the checkbox, e.g. Boolean.TRUE or
		// "TRUE"; other values leave it as it is.
		if (isIncludeAllSub != null && Boolean.parseBoolean(isIncludeAllSub.toString())) {
			this.getView().getModel().setValue("chkincludechild", Boolean.TRUE);
			this.getView().updateView("chkincludechild");
		}

		// In single-org manage mode the checkbox is ticked whatever the parameter says.
		if (LicenseServiceHelper.isSingleOrgManageMode()) {
			this.getView().getModel().setValue("chkincludechild", Boolean.TRUE);
		}
	}

	@Override
	public boolean isUseDefaultClickEvent() {
		return true;
	}

	/**
	 * Builds number/name maps for the combo from the selector entries of category 1. The record
	 * with id 1 is also included unless the showAdminOrgViewType parameter says otherwise.
	 */
	private List<Map<String, String>> getOrgBizList(Map<String, Object> customParams) {
		/***  职能视图 ****/
		QFilter categoryFilter = new QFilter("category", "=", "1");

		// 参数： 是否显示管理视角
		boolean showAdminOrgViewType = true;
		Object showAdminOrgViewTypeParam = customParams.get(PARAM_SHOW_ADMIN_ORG_VIEW_TYPE);
		// A blank or missing parameter keeps the default true; any non-blank text other than true
		// (ignoring case) turns it off.
		if (StringUtils.isNotBlank(showAdminOrgViewTypeParam)) {
			showAdminOrgViewType = Boolean.parseBoolean(showAdminOrgViewTypeParam.toString());
		}
		if (showAdminOrgViewType) {
			QFilter adminFilter = new QFilter("id", "=", 1L);
			categoryFilter = categoryFilter.or(adminFilter);
		}
		List<Map<String, String>> bizSelectorList = OrgUnitServiceHelper.getOrgBizSelectorList(categoryFilter);

		List<Map<String, String>> bizList = new ArrayList<>(bizSelectorList.size());
		for (Map<String, String> bizMap : bizSelectorList) {
			Map<String, String> map = new HashMap<>(2);

			// Each entry's key becomes number and its value becomes name; if a selector map has
			// several entries, only the last one iterated remains.
			for (Map.Entry<String, String> entry : bizMap.entrySet()) {
				map.put("number", entry.getKey());
				map.put("name", entry.getValue());
			}
			bizList.add(map);
		}

		return bizList;
	}

	private void setOrgBizComboEdit(List<Map<String, String>> bizList) {
		// When Utils.isListEmpty reports the list empty, the combo keeps its current items.
		if (Utils.isListEmpty(bizList)) {
			return;
		}

		ComboEdit comboEdit = this.getView().getControl(ORGVIEW_COMLISTID);

		List<ComboItem> comboItems = new ArrayList<>(bizList.size());
		for (Map<String, String> map : bizList) {
			ComboItem item = new ComboItem();
			item.setValue(map.get("number"));
			item.setCaption(new LocaleString(map.get("name")));
			comboItems.add(item);
		}
		comboEdit.setComboItems(comboItems);
	}

	private void setComDefaultValue() {
		// Preselects the combo with the current view type; "15" is skipped and leaves the combo
		// empty.
		String orgFuncId = this.getOrgViewType();
		// 排除默认值 管理
		if ("15".equals(orgFuncId)) {
			return;
		}
		this.getView().getModel().setValue(ORGVIEW_COMLISTID, orgFuncId);
		this.getView().updateView(ORGVIEW_COMLISTID);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propertyName = e.getProperty().getName();
		// Only edits to the view-type combo trigger a rebuild, which runs as the callback of
		// BaseMessageUtils.showLoading with message M00140.
		if (ORGVIEW_COMLISTID.equals(propertyName)) {
			BaseMessageUtils.showLoading(this.getView(), OrgMessage.getMessage("M00140"),
					() -> this.changeViewType());
		}
	}

	private void changeViewType() {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

		// A blank combo value falls back to "15", so clearing the combo switches to that view
		// type.
		String orgFuncId = "15";
		Object orgFuncObj = this.getView().getModel().getValue(ORGVIEW_COMLISTID);
		if (StringUtils.isNotBlank(orgFuncObj)) {
			orgFuncId = orgFuncObj.toString();
		}

		// The old type must be read before setOrgViewType overwrites it, because the disabled-org
		// check compares both.
		String oldOrgFuncId = this.getOrgViewType();
		this.setOrgViewType(orgFuncId);

		// 切换至或切出职能"01"时重新设置停用组织的显示
		if ("01".equals(orgFuncId)
				|| "01".equals(oldOrgFuncId)) {
			// E.g. switching "15" to "01" or "01" to "02" calls showDisabledOrg, while "15" to
			// "02" does not.
			this.showDisabledOrg(listShowParameter, orgFuncId);
		}

		this.updateOrgViewAndTitle();
		TreeNode rootNode = initRootNode();
		// Without a root node the tree view is only refreshed. Otherwise all nodes are replaced by
		// the new root, and a click on that root is fired so node-click handling runs for it.
		if (rootNode == null) {
			this.treeListView.refreshTreeView();
		} else {
			this.treeListView.getTreeView().deleteAllNodes();
			TreeView treeView = this.getControl("treeview");
			treeView.addNode(rootNode);
			treeView.treeNodeClick("", rootNode.getId());
		}
	}

	private void updateOrgViewAndTitle() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 更新视图和标题，若是更换视图则需要更新标题
		String title = updateOrgViewAndGetTitle(formShowParameter);

		// 若入参中传了标题，则按照入参中的标题显示(即传值里注定了标题)
		Object isOrgF7TitleCustomized = formShowParameter.getCustomParams().getOrDefault("isOrgF7TitleCustomized",
				Boolean.FALSE);
		// The title changes only when the isOrgF7TitleCustomized parameter is not true and a
		// non-blank title came back; a blank title means no change is wanted.
		if (!Boolean.parseBoolean(isOrgF7TitleCustomized.toString()) && StringUtils.isNotBlank(title)) {
			((ListView) this.getView()).updateTitle(new LocaleString(title));
		}
	}

	private String updateOrgViewAndGetTitle(final FormShowParameter formShowParameter) {
		// Publishes the view type to the parent page cache, loads the default bos_org_viewschema
		// for that tree type, and sets the view number unless the combo is locked. Returns the
		// function name, or an empty string when the title should stay.
		String orgFuncId = this.getOrgViewType();

		if (formShowParameter.getParentPageId() != null) {
			IPageCache parentPageCache = new PageCache(formShowParameter.getParentPageId());
			parentPageCache.put(KEY_FUN_PARENTPAGECACHE, orgFuncId);
		}

		// 根据功能类型取出缺省视图类型
		String name = ResManager.getKDString("OrgF7ViewListFormPlugin_0", "bos-org-formplugin", new Object[0]);
		if (StringUtils.isNotBlank(orgFuncId)) {
			QFilter numberFilter = new QFilter("treetype", "=", orgFuncId);
			QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
			QFilter[] filters = { numberFilter, defaultFilter };
			DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
					"id,number,treetypeid", filters);
			if (viewObj != null) {
				if (!this.isLockDutyCombo()) {
					// 是否锁定列表
					this.setOrgViewNumber(viewObj.getString("number"));
				}
				DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
				if (bizObj != null) {
					// The function's fname is the fallback name; a non-blank userdefinename
					// replaces it.
					name = bizObj.getString("fname");

					// 组织职能自定义名称
					if (StringUtils.isNotBlank(bizObj.getString("userdefinename"))) {
						name = bizObj.getString("userdefinename");
					}

					// 组织作用类型属性
					this.getPageCache().put(this.getView().getPageId() + ".orgViewPropertyName",
							bizObj.getString("propertyname"));
				}
			}
		}

		// 添加是否显示标题改变条件以显示自定义标题
		boolean isChangeTitle = true;
		// titleChangeView holds the type from the previous call. On the first call only "15"
		// suppresses the title; later calls suppress it when the type is unchanged, e.g. "01" then
		// "01" gives a name, then an empty string.
		String cacheTitleChangeView = this.getPageCache().get("titleChangeView");
		if (StringUtils.isBlank(cacheTitleChangeView)) {
			if ("15".equals(orgFuncId)) {
				isChangeTitle = false;
			}
		} else {
			if (cacheTitleChangeView.equals(orgFuncId)) {
				isChangeTitle = false;
			}
		}
		// Stored every time so the next call compares against this type.
		this.getPageCache().put("titleChangeView", orgFuncId);

		return isChangeTitle ? name : "";
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		addInitRootOrgFilter(e);
	}

	/**
	 * 如果设置了初始根组织，则添加初始根组织过滤条件
	 */
	private void addInitRootOrgFilter(final SetFilterEvent e) {
		// showallorg is read as a Boolean; when it is true, no root filter is added.
		if ((Boolean) this.getModel().getValue("showallorg")) {
			// 若显示所有组织，则无需添加初始根组织过滤条件
			return;
		}
		Object paramInitRootOrgId = this.getView().getFormShowParameter().getCustomParam("initRootOrgId");
		if (StringUtils.isBlank(paramInitRootOrgId)) {
			return;
		}
		// Without a tree root there is no long number to filter on, so nothing is added.
		TreeNode rootNode = getTreeModel().getRoot();
		if (Objects.isNull(rootNode)) {
			return;
		}
		QFilter orgFilter = null;
		String longNumber = rootNode.getLongNumber();
		// A blank root long number filters by id to the subordinates of initRootOrgId in the
		// current view number.
		if (StringUtils.isBlank(longNumber)) {
			List<Long> orgIds = new ArrayList<>(1);
			orgIds.add(Long.valueOf(paramInitRootOrgId.toString()));
			orgFilter = new QFilter("id", "in",
					OrgUnitServiceHelper.getAllSubordinateOrgs(this.getOrgViewNumber(), orgIds, true));
		} else if (longNumber.indexOf("!") != -1) {
			orgFilter = new QFilter("structure.vieworg", "=", Long.valueOf(paramInitRootOrgId.toString()));
			String longNumberFilter = rootNode.getLongNumber() + "!" + "%";
			orgFilter = orgFilter.or(QFilter.like("structure.longnumber", longNumberFilter));
		}
		if (orgFilter != null) {
			e.getQFilters().add(orgFilter);
		}
	}

}
