/*
 * Drives an organisation tree-and-list page: the left tree is loaded lazily from
 * organisation-structure data for one view scheme, and the right list shows the organisations
 * under the focused node. The view type and scheme number are resolved once when the tree
 * initialises. They are kept in fields, in the form's custom parameters and in the page cache, so
 * later tree loads, filters, searches and edit forms all query the same scheme. Each tree request
 * builds an OrgTreeParam from that scheme, the show-disabled checkbox, the basedata controller
 * filters and the list filters. Toolbar events, operations and close callbacks then refresh the
 * affected nodes and the list. A flag raised before the show-disabled property changes makes node
 * events return at once until the tree is rebuilt.
 */
package kd.bos.orgview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.controller.filter.OrgFilterCacheKey;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.opplugin.common.OrgFieldLengthValidator;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.org.utils.OrgTreeBuilder;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织视图树列表插件
 */
public class OrgViewTreeListPlugin extends StandardTreeListPlugin {
	/**
	 * Used for info traces of the incoming form parameters and the resolved view scheme.
	 */
	public static final Log logger = LogFactory.getLog(OrgViewTreeListPlugin.class);
	/**
	 * Used both as a custom form parameter name and as a page cache key, so the view type survives
	 * in either place.
	 */
	public static final String ORG_FUNC_ID = "orgFuncId";
	/**
	 * Same double role as ORG_FUNC_ID, but for the view scheme number.
	 */
	public static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";
	public static final String KEY_ORGF7_TITLE = ".orgF7Title";

	protected static final String KEY_ORG_VIEW_PROPERTY_NAME = ".orgViewPropertyName";

	// 是否点击过查询按钮
	private boolean isSearchClick = false;
	/**
	 * Besides non-lookup use, these are the only F7 styles for which getOrgTreeParam builds the
	 * root within range and appends the list's own filters.
	 */
	private static final int F7_STYLE_DEFAULT = 0;// 默认
	private static final int F7_STYLE_CONTROLLED = 3;// 过滤模式

	// 表名
	private static final String T_ORG_STRUCTURE = "t_org_structure";

	/** 缓存的基础资料控制过滤条件 */
	private List<QFilter> controllerFilters = null;
	/**
	 * Created lazily by getDistributeCache; it stays null until that method is first called.
	 */
	private DistributeSessionlessCache cache;
	/**
	 * When null, getOrgViewType falls back to the page cache entry under ORG_FUNC_ID.
	 */
	private String orgViewType;

	/**
	 * When null, getOrgViewNumber falls back to the page cache entry under ORG_VIEW_SCHEME_NUMBER.
	 */
	private String orgViewSchemeNumber;

	/**
	 * Raised in beforePropertyChanged and cleared in propertyChanged for isshowdisabled; while it
	 * is true, refreshNode, expendTreeNode and treeNodeClick return without doing anything.
	 */
	private boolean isShowDisableChanged;

	@Override
	public void initialize() {
		((TreeListModel) this.getTreeModel()).setGobackToRoot(false);
		super.initialize();
	}

	@Override
	public void initializeTree(EventObject e) {
		FormShowParameter formShowParameter = this.getView()
				.getFormShowParameter();
		logger.info("【组织查询】初始化参数：" + formShowParameter.getCustomParams());
		logger.info("【组织查询】业务设置的初始化过滤条件："
				+ ((ListShowParameter) formShowParameter).getListFilterParameter()
						.getQFilters());

		// Order matters here. The hook runs first, so a subclass can set both type and number and
		// make initializeOrgView return early. initRootNode runs last because it reads the scheme
		// through getOrgTreeParam.
		beforeInitializeOrgView();
		this.initializeOrgView();
		this.cacheLockDutyCombo();

		Object initOrgId = formShowParameter.getCustomParam("initOrgId");
		Object initRootOrgId = formShowParameter.getCustomParam("initRootOrgId");
		// 初始焦点组织与初始根组织不同时才缓存初始焦点
		if (StringUtils.isNotBlank(initOrgId) && !initOrgId.equals(initRootOrgId)) {
			// The id is stored as a string because the page cache holds strings.
			this.getPageCache().put("initOrgId", initOrgId.toString());
		}

		// The returned root is not used here; initOrgRoot has already placed it into the tree view
		// and tree model.
		initRootNode();
	}

	/**
	 * 获取组织视图方案<br/>
	 * 子类可重写该方法来实现组织树的其他更新逻辑
	 * 
	 */
	public void initializeOrgView() {
		// Both values are already known, for example because the beforeInitializeOrgView hook or
		// an earlier call set them, so the form parameters are not read again.
		if (StringUtils.isNotBlank(this.getOrgViewType())
				&& StringUtils.isNotBlank(this.getOrgViewNumber())) {
			return;
		}

		FormShowParameter formShowParameter = this.getView()
				.getFormShowParameter();
		// The helper returns a map keyed by ORG_FUNC_ID and ORG_VIEW_SCHEME_NUMBER;
		// getDefaultViewType is passed as the fallback view type.
		Map<String, String> initializeOrgView = OrgBillListCommon.getInitializeOrgView(
				formShowParameter, this.getDefaultViewType());

		// Each setter writes the field, the form's custom parameter and the page cache, so all
		// three hold the same value afterwards.
		this.setOrgViewType(initializeOrgView.get(ORG_FUNC_ID));
		this.setOrgViewNumber(initializeOrgView.get(ORG_VIEW_SCHEME_NUMBER));
		logger.info("组织树视图方案参数初始化后表单参数：" + formShowParameter.getCustomParams());
	}

	/**
	 * 初始化职能视图前的预处理<br/>
	 * 不做任何操作，采用的是默认视图方案加载方式，子类可重写该方法来实现组织树的其他更新逻辑
	 * 
	 */
	protected void beforeInitializeOrgView() {
		logger.debug("使用默认视图方案加载方式。");
	}

	/**
	 * 缓存是否锁定职能
	 */
	private void cacheLockDutyCombo() {
		// The parameter is optional: when it is absent the flag becomes FALSE, and it is cached as
		// the string "true" or "false".
		Boolean isLockDutyCombo = (Boolean) this.getView().getFormShowParameter()
				.getCustomParam("islockfunc");
		if (isLockDutyCombo == null) {
			isLockDutyCombo = Boolean.FALSE;
		}
		this.getPageCache().put("islockfunc",
				Boolean.toString(isLockDutyCombo));
	}

	/**
	 * 设置默认的职能类型，便于子插件可重写该类型
	 * 
	 */
	protected String getDefaultViewType() {
		// Returned to OrgBillListCommon as the default view type when the form parameters name
		// none; subclasses can override it.
		return "15";
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 单组织管理模式下默认包含下级
		if (LicenseServiceHelper.isSingleOrgManageMode()) {
			// In single-org manage mode, include-children starts checked, so isIncludeGrand makes
			// list filters match the whole subtree by long number.
			this.getModel().setValue("chkincludechild", Boolean.TRUE);
		}
		// Sets the show-disabled checkbox visibility and caption from the lookup mode and the
		// resolved view type.
		showDisabledOrg((ListShowParameter) this.getView().getFormShowParameter(),
				this.getOrgViewType());

		TreeNode root = getTreeModel().getRoot();
		if (root != null) {
			// Focuses the root only when initRootNode produced one.
			getTreeListView().getTreeView().focusNode(root);
		}
	}

	/**
	 * Always cancels the framework's default tree filter and supplies its own. Example: for node
	 * 100 with include-children checked and long number "A!B", the filter becomes org = 100 OR
	 * longnumber like "A!B!%".
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {

		e.setCancel(true);

		/*
		 * 如果查询就不加载子节点了，树的过滤是根据父Id的
		 */
		if (isSearchClick) {
			// After a fast-filter search has set isSearchClick, no node filter is added, so the
			// search result is not narrowed by the focused node; nothing in this class resets the
			// flag.
			return;
		}

		// 获得用户选中的节点id（上级组织部门Id）
		QFilter subOrgFilter = this.getBuildTreeListFilter(e.getNodeId().toString());
		// A null filter, for a blank node or the virtual "0" node, adds no restriction.
		if (subOrgFilter != null) {
			e.addQFilter(subOrgFilter);
		}

	}

	/**
	 * Loads children for a lazily expanded node. The node's long number goes into the param, and
	 * the children come from the org service with the same filters as the root.
	 */
	public void refreshNode(RefreshNodeEvent e) {
		// 如果是切换全局树的是否显示禁用，则不执行后面逻辑
		if (this.isShowDisableChanged) {
			return;
		}

		String nodeId = e.getNodeId().toString();

		TreeNode rootNode = this.getTreeModel().getRoot();
		TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);

		// The node id must be numeric; a non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		OrgTreeParam param = this.getOrgTreeParam(Long.parseLong(nodeId), node);

		List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);

		// Children are handed back through the event, so the framework inserts them under the
		// refreshed node.
		e.setChildNodes(treeChildren);
		OrgTreeUtils.expandSingleRoot(nodeId, this.getTreeListView().getTreeView(),
				treeChildren);
	}

	/**
	 * 获得子节点的过滤条件
	 * 
	 * @param nodeId
	 * @return
	 */
	private QFilter getBuildTreeListFilter(String nodeId) {
		QFilter subOrgFilter = null;
		// Blank ids and "0", the virtual root of a multi-root tree as handleRootNode treats it,
		// produce no filter.
		if (StringUtils.isBlank(nodeId) || "0".equals(nodeId)) {
			return null;
		}

		String orgFilterPro;
		String parentFilterPro;
		String longNumberFilterPro;
		// When the list is keyed by "id", its rows are organisations and the structure fields are
		// reached through structure.*. With any other key, the rows are structure rows and expose
		// org, parent and longnumber directly.
		if ("id".equals(getListPKPropertyName())) {
			orgFilterPro = "structure.vieworg";
			parentFilterPro = "structure.viewparent";
			longNumberFilterPro = "structure.longnumber";
		} else {
			orgFilterPro = "org";
			parentFilterPro = "parent";
			longNumberFilterPro = "longnumber";
		}

		long orgId = Long.parseLong(nodeId);
		// With include-children, the node's long number within the current view scheme is looked
		// up first, so the list can match all of its descendants.
		if (isIncludeGrand()) {
			String orgViewNumber = this.getOrgViewNumber();
			// 先获取职能-组织的明细
			QFilter viewFilter = OrgUtils.makeStructureViewFilter(orgViewNumber);
			QFilter orgFilter = new QFilter("org", "=", orgId);
			QFilter[] filters = {viewFilter, orgFilter};

			String longNumber = null;
			// try-with-resources closes the DataSet; only the first matching structure row is
			// read.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					"OrgViewTreeListPlugin.getBuildTreeListFilter.isIncludeGrand",
					"bos_org_structure", "longnumber", filters, "")) {
				if (dataSet.hasNext()) {
					longNumber = dataSet.next().getString("longnumber");
				}
			}
			// 明细为空，不再构建下级了
			if (longNumber == null) {
				// The org has no structure row in this scheme, so no filter is returned and the
				// list is left unfiltered by node.
				return null;
			}

			// The separator and wildcard match descendants only. "01!02" yields "01!02!%", which
			// matches "01!02!07" but neither "01!02" itself nor a sibling such as "01!020".
			String longNumberFilter = longNumber + "!" + "%";
			subOrgFilter = QFilter.like(longNumberFilterPro, longNumberFilter);
		} else {
			// Without include-children, only direct children are matched, through the parent
			// field.
			subOrgFilter = new QFilter(parentFilterPro, "=", orgId);
		}

		QFilter currentOrgFilter = new QFilter(orgFilterPro, "=", orgId);
		// The OR adds the focused org itself, so it is listed together with its children or
		// descendants.
		currentOrgFilter = currentOrgFilter.or(subOrgFilter);

		return currentOrgFilter;
	}

	/**
	 * 显示组织是否禁用
	 * 
	 * @param listShowParameter
	 * @param orgFuncId
	 */
	public void showDisabledOrg(ListShowParameter listShowParameter,
			String orgFuncId) {
		// The checkbox is optional on the form; without it nothing is changed.
		FieldEdit showDisableEdit = this.getControl("isshowdisabled");
		if (showDisableEdit == null) {
			return;
		}
		// Outside lookup mode the checkbox is shown only for view type "01"; for other types its
		// visibility is left as configured.
		if (!listShowParameter.isLookUp()) {
			if ("01".equals(orgFuncId)) {// 行政组织
				this.getView().setVisible(Boolean.TRUE, new String[]{"isshowdisabled"});
			}
		} else if (!listShowParameter.isF7ClickByFilter()) {
			// In lookup mode the checkbox is hidden unless the F7 was opened by clicking a filter.
			this.getView().setVisible(Boolean.FALSE, new String[]{"isshowdisabled"});
		} else {
			this.getView().setVisible(Boolean.TRUE, new String[]{"isshowdisabled"});
			if ("01".equals(orgFuncId)) {
				// In filter-opened lookups the caption is chosen from a resource string; view type
				// "01" gets its own text.
				showDisableEdit.setCaption(new LocaleString(ResManager.getKDString(
						"OrgViewTreeListPlugin_7", "bos-org-formplugin")));
			} else {
				showDisableEdit.setCaption(new LocaleString(ResManager.getKDString(
						"OrgViewTreeListPlugin_8", "bos-org-formplugin")));
			}
		}
	}

	/**
	 * 业务模型中配置的基础资料填写控制
	 * 
	 * @param qFilters
	 */
	public void buildBaseDataControllerTreeFilter(List<QFilter> qFilters) {
		// The tree flavour always takes controller entities from the view type (bos_adminorg or
		// bos_org), never from the list entity.
		buildBaseDataControllerFilter(qFilters, false);
	}

	/**
	 * 业务模型中配置的基础资料填写控制
	 * 
	 * @param qFilters
	 */
	public void buildBaseDataControllerListFilter(List<QFilter> qFilters) {
		// The list flavour may use the list's own entity when the page is not an F7 lookup; see
		// getBillListEntityType.
		buildBaseDataControllerFilter(qFilters, true);
	}

	/**
	 * Computes the basedata controller filters once and then reuses them for every later call. The
	 * exception is a list entity aliased t_org_structure, where they are rebuilt on every call.
	 * Because the cached result ignores isAddListFilter, whichever call runs first decides which
	 * entity's controllers produced it.
	 */
	public void buildBaseDataControllerFilter(List<QFilter> qFilters,
			boolean isAddListFilter) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView()
				.getFormShowParameter();

		EntityType dataEntityType = ((IListView) this.getView()).getListModel().getDataEntityType();
		if (this.controllerFilters == null
				|| T_ORG_STRUCTURE.equalsIgnoreCase(dataEntityType.getAlias())) {
			String orgViewType = this.getOrgViewType();
			// Type and scheme are written into the show parameter before the event is built, so
			// the controllers see the current values.
			listShowParameter.setCustomParam(ORG_FUNC_ID, orgViewType);
			listShowParameter.setCustomParam(ORG_VIEW_SCHEME_NUMBER,
					this.getOrgViewNumber());
			BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(
					this, listShowParameter, BasedataControllerSourceEnum.F7);

			// 获取实体
			BasedataEntityType entityType = this.getBillListEntityType(orgViewType,
					isAddListFilter, dataEntityType);

			List<IBasedataController> controllers = BasedataHelper
					.createPlugin(entityType.getBasedataControllersProp());
			// Every controller appends its filters to the same event, and the union is read back
			// afterwards.
			for (IBasedataController controller : controllers) {
				controller.buildBaseDataCoreFilter(event);
			}
			this.controllerFilters = event.getQfilters();
		}
		if (!CollectionUtils.isEmpty(this.controllerFilters)) {
			// The filters are appended to the caller's list, which for the tree is the
			// OrgTreeParam's own custom filter list.
			qFilters.addAll(this.controllerFilters);
		}
	}

	/**
	 * 获取列表的实体
	 * 
	 * @param orgViewType
	 * @param isAddListFilter
	 * @param dataEntityType
	 * @return
	 */
	private BasedataEntityType getBillListEntityType(String orgViewType,
			boolean isAddListFilter, EntityType dataEntityType) {
		BasedataEntityType entityType = null;
		// 非F7的列表数据过滤使用列表实体
		if (isAddListFilter && !this.isOrgF7()) {
			// The cast assumes the list entity is a basedata type; any other type throws
			// ClassCastException.
			entityType = (BasedataEntityType) dataEntityType;
		}
		if (entityType == null) {
			// View type "01" maps to the bos_adminorg entity; every other type maps to bos_org.
			if ("01".equals(orgViewType)) {
				entityType = (BasedataEntityType) EntityMetadataCache
						.getDataEntityType("bos_adminorg");
			} else {
				entityType = (BasedataEntityType) EntityMetadataCache
						.getDataEntityType("bos_org");
			}
		}
		return entityType;
	}

	/**
	 * Builds and installs the root, then sets the show-all-org checkbox. The checkbox is shown
	 * only when a positive initRootOrgId chose the root and no loaded top-level child has a long
	 * number without the separator. Example: children "01!05" and "01!06" keep it visible, while a
	 * child "01" hides it.
	 */
	public TreeNode initRootNode() {
		logger.info(String.format("组织职能查询的参数：[职能类型]%s[视图方案]%s",
				this.getOrgViewType(), this.getOrgViewNumber()));
		FormShowParameter formShowParameter = this.getView()
				.getFormShowParameter();
		Object rootId = formShowParameter.getCustomParam("rootId");
		// Zero means no explicit root, and the whole tree for the scheme is built.
		long orgId = 0L;
		boolean isHideShowAllOrgCheckbox = true;

		if (StringUtils.isNotBlank(rootId)) {
			// An explicit rootId wins over initRootOrgId and always hides the show-all checkbox.
			orgId = Long.parseLong(rootId.toString());
		} else {
			Object paramInitRootOrgId = formShowParameter
					.getCustomParam("initRootOrgId");
			if (StringUtils.isNotBlank(paramInitRootOrgId)) {
				orgId = Long.parseLong(paramInitRootOrgId.toString());
				// Only a positive initial root leaves the show-all checkbox as a candidate for
				// display.
				isHideShowAllOrgCheckbox = orgId <= 0;
			}
		}

		OrgTreeParam param = this.getOrgTreeParam(orgId, null);
		TreeView treeView = this.getTreeListView().getTreeView();
		// initOrgRoot loads the root and its first level into both the tree view and the tree
		// model; the children checked below come from that load.
		TreeNode root = OrgTreeUtils.initOrgRoot(param, treeView, this.getTreeModel());

		List<TreeNode> children = root.getChildren();
		if (!isHideShowAllOrgCheckbox && children != null) {
			String longNumberSep = OrgUnitServiceHelper.getOrgSeparation()
					.getLongNumberSep();
			for (TreeNode treeNode : children) {
				if (StringUtils.isNotBlank(treeNode.getLongNumber())
						&& treeNode.getLongNumber().indexOf(longNumberSep) == -1) {
					isHideShowAllOrgCheckbox = true;
					break;
				}
			}
		}
		if (isHideShowAllOrgCheckbox) {
			getView().setVisible(Boolean.FALSE, "showallorg");
		} else {
			getView().setVisible(Boolean.TRUE, "showallorg");
		}
		return root;
	}

	/**
	 * Assembles the query used for root loads, node expansion, show-all and search. Frozen nodes
	 * are always included and marked, and disabled ones depend on the checkbox. The filters are
	 * the controller filters, the subclass node filter and, in range mode, the list's own filters.
	 */
	private OrgTreeParam getOrgTreeParam(long orgId, TreeNode parentNode) {
		ListShowParameter listShowParameter = (ListShowParameter) this
				.getView().getFormShowParameter();
		OrgTreeParam param = new OrgTreeParam();
		param.setId(orgId);
		String orgViewNumber = this.getOrgViewNumber();
		param.setOrgViewNumber(orgViewNumber);
		param.setMarkFreeze(true);
		param.setIncludeFreeze(true);
		boolean includeDisable = OrgBillListCommon
				.isIncludeFreeze(this.getModel());
		param.setIncludeDisable(includeDisable);
		// The controller filters are added straight into the param's filter list, which is the
		// list this call mutates.
		this.buildBaseDataControllerTreeFilter(param.getCustomFilterList());
		QFilter otherFilter = this.addTreeNodeFilter();
		if (otherFilter != null) {
			param.getCustomFilterList().add(otherFilter);
		}
		// Range mode applies outside lookups and in lookups of style 0 or 3; other F7 styles skip
		// the list filters and are not built in range.
		boolean buildRootNodeInRange = !listShowParameter.isLookUp()
				|| F7_STYLE_DEFAULT == listShowParameter.getF7Style()
				|| F7_STYLE_CONTROLLED == listShowParameter.getF7Style();

		if (buildRootNodeInRange) {
			param.getCustomFilterList().addAll(listShowParameter.getListFilterParameter().getQFilters());
		}
		param.setBuildRootNodeInRange(buildRootNodeInRange);
		if (parentNode != null) {
			// During expansion the parent's long number goes along with the id; root builds pass a
			// null parent and leave it unset.
			param.setLongNumber(parentNode.getLongNumber());
		}
		return param;
	}

	/**
	 * 获取有权限的组织
	 * 
	 * @return
	 */
	public List<Long> getAdminChargeOrgs() {
		// Callers treat a null result as "no restriction" and accept any node, while a list limits
		// parent defaults to the ids it contains.
		return OrgBillListCommon.getPermOrgs(this.getView(),
				this.getOrgViewNumber(),
				this.getView().getFormShowParameter().getCustomParams(), isOrgF7());
	}

	/**
	 * 树型控件的节点展开事件
	 * 
	 */
	public void expendTreeNode(TreeNodeEvent e) {
		// 如果是切换全局树的是否显示禁用，则不执行后面逻辑
		if (this.isShowDisableChanged) {
			return;
		}

		// Before the root exists there is nothing to expand, so the event is ignored.
		TreeNode rootNode = this.getTreeModel().getRoot();
		if (rootNode == null) {
			return;
		}
		String nodeId = (String) e.getNodeId();
		TreeNode curNode = OrgTreeUtils.getNode(rootNode, nodeId);
		if (curNode == null) {
			return;
		}
		// A node is marked opened only once. The root is written back so the model matches the
		// view, and the node is handed back as the expanded node.
		if (!curNode.getIsOpened()) {
			curNode.setIsOpened(true);
			this.getTreeModel().setRoot(rootNode);
			e.setExpandedNode(curNode);
		}

		// 展开根节点时，定位初始焦点组织
		if (nodeId.equals(rootNode.getId())) {
			// Runs on every root expansion, including the first one, so the initial focus org
			// cached in initializeTree can be located.
			OrgTreeUtils.focusInitOrgTreeNode((ListView) this.getView(),
					this.getOrgViewNumber());
		}
	}

	/**
	 * 树型控件的节点选中事件，节点选中后，传递选中事件到列表
	 * 
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		// 如果是切换全局树的是否显示禁用，则不执行后面逻辑
		if (this.isShowDisableChanged) {
			return;
		}

		// The search parent cache entry is dropped before the clicked node's children are queried.
		OrgTreeUtils
				.removeSearchTreeNodeCache(this.getPageCache(), "_parentIdCacheKey");
		// String.valueOf turns a null parent id into "null" rather than throwing.
		this.treeListView.getTreeView().queryTreeNodeChildren(
				String.valueOf(e.getParentNodeId()),
				String.valueOf(e.getNodeId()));
	}

	/**
	 * 点击过滤查询时记录查询状态，并清除行点击缓存
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// The base search runs first. Only a search with fast filters raises isSearchClick; a
		// search without them leaves tree filtering active.
		super.filterContainerSearchClick(args);
		if (!CollectionUtils.isEmpty(args.getFastQFilters())) {
			isSearchClick = true;
		}

		// Row-click state is dropped so the next row click after a search is handled from scratch.
		OrgTreeUtils.removeListRowClickCache(this.getPageCache());
	}

	public TreeNode getNode(Object nodeId) {
		return OrgTreeUtils.getNode(nodeId, this.getTreeModel());
	}

	/**
	 * 是否包含下级组织
	 * 
	 * @return
	 */
	private boolean isIncludeGrand() {
		// Defaults to true when the checkbox has no value. Otherwise Boolean.parseBoolean of its
		// text gives true only for "true", ignoring case.
		boolean isIncludeGrand = true;
		Object includeChild = this.getModel().getValue("chkincludechild");
		if (includeChild != null) {
			isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
		}

		return isIncludeGrand;
	}

	/**
	 * 属性改变前
	 * 
	 */
	public void beforePropertyChanged(PropertyChangedArgs e) {
		// Raised before the model change, so tree events fired while the value changes are ignored
		// until propertyChanged clears the flag.
		if ("isshowdisabled".equals(e.getProperty().getName())) {
			this.isShowDisableChanged = true;
		}
	}

	/**
	 * 属性改变
	 * 
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		// Each branch runs inside a loading indicator on the view.
		BaseMessageUtils.showLoading(this.getView(), () -> {
			if ("chkincludechild".equals(proName)) {
				// Re-clicking the focused node rebuilds its list filter in the new
				// include-children mode.
				this.clickFocusNode();
			} else if ("isshowdisabled".equals(proName)) {
				// Cleared before the rebuild, so the node events the rebuild raises are handled
				// normally again.
				this.isShowDisableChanged = false;// 已经改变了，恢复标记
				this.refreshRootNode();
			} else if ("showallorg".equals(proName)) {
				// Rebuilds from the full tree or from the initial root, depending on the checkbox.
				this.showAllOrg();
			}
		});
	}

	private void refreshRootNode() {
		TreeView treeView = this.getTreeListView().getTreeView();
		// The tree is rebuilt from scratch with the current disabled-org setting.
		treeView.deleteAllNodes();// 删除所有节点
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		// The focus id is saved as initOrgId, the same cache key initializeTree uses for the
		// initial focus org.
		this.getPageCache().put("initOrgId", focusNodeId);
		// 从服务器获取树的数据
		TreeNode rootNode = this.initRootNode();
		treeView.addNode(rootNode);// 添加根
		// Clicking the new root reloads the list for it.
		treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
		this.getPageCache().remove("orgTreeTriggerBySearch");
	}

	private void clickFocusNode() {
		Map<String, Object> focusNode = this.getTreeListView().getTreeView()
				.getTreeState().getFocusNode();
		TreeNode node;
		if (focusNode == null) {
			node = this.getTreeModel().getRoot();
		} else {
			// The focus map holds plain values, so a lightweight TreeNode is built just to carry
			// the parent and id into treeNodeClick; a missing value becomes the string "null".
			node = new TreeNode(String.valueOf(focusNode.get("parentid")),
					String.valueOf(focusNode.get("id")),
					String.valueOf(focusNode.get("text")));
		}

		this.treeListView.getTreeView().treeNodeClick(node.getParentid(),
				node.getId());
	}

	private void showAllOrg() {
		Object paramInitRootOrgId = this.getView().getFormShowParameter()
				.getCustomParam("initRootOrgId");
		// Without an initial root the checkbox has nothing to switch between.
		if (paramInitRootOrgId == null) {
			return;
		}
		long rootOrgId = 0L;
		// 未勾选显示全部组织时，以初始根组织为根
		if (!(Boolean) this.getModel().getValue("showallorg")) {
			rootOrgId = Long.parseLong(paramInitRootOrgId.toString());
		}

		OrgTreeParam param = this.getOrgTreeParam(rootOrgId, null);

		OrgTreeUtils.fireClickShowAllOrgCheckBox((ListView) this.getView(), param);
	}

	/**
	 * 列表的超链接事件
	 * 
	 */
	@Override
	public void billListHyperLinkClick(final HyperLinkClickArgs args) {
		// The default is false, so a hyperlink normally opens the edit form for that row instead
		// of the framework's bill form.
		if (isUseDefaultClickEvent()) {
			super.billListHyperLinkClick(args);
		} else {
			args.setCancel(true);
			this.clickRow(args.getHyperLinkClickEvent().getRowIndex());
		}
	}

	/*
	 * 单击事件不作为打开表单，做为选中操作
	 */
	public void listRowClick(ListRowClickEvent evt) {
		// The default open-on-click is always cancelled. A row click only moves tree focus, and
		// stops here when the helper returns false.
		evt.setCancel(true);
		if (!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
			return;
		}

		// 找到组织id，并重新定位树节点
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		String rowPkId = row.getPrimaryKeyValue().toString();
		// Maps the row's primary key to an org id; the default is identity, and overriding classes
		// can map structure keys to orgs.
		String orgId = this.getCurrentListSelectedOrg(rowPkId);
		String focusNodeId = this.treeListView.getTreeView().getTreeState()
				.getFocusNodeId();

		// 如果行点击id与焦点节点一致，则直接点树节点展开
		if (orgId.equals(focusNodeId)) {
			// A fresh list is passed each time for expandParentNode's own bookkeeping.
			List<String> loopController = new ArrayList<>();
			OrgTreeUtils.expandParentNode(this.treeListView.getTreeView(),
					this.treeListView.getTreeModel(), orgId, loopController);
		} else {
			OrgTreeSearchParam searchParam = new OrgTreeSearchParam(orgId,
					(ListView) this.getView(), this.getOrgViewNumber());
			// Searching by id locates the org in the lazily loaded tree and loads any missing
			// ancestors.
			searchParam.setSearchById(true);
			OrgTreeUtils.searchFromLazyOrgTree(searchParam);
		}

		Object currentFocusNodeId = this.treeListView.getTreeView().getTreeState()
				.getFocusNodeId();
		boolean isFocusRootNode = false;
		TreeNode rootNode = this.getTreeModel().getRoot();
		// After the move the focus may be blank or point at a node that is not in the model; both
		// cases fall back to the root.
		if (StringUtils.isBlank(currentFocusNodeId)) {
			isFocusRootNode = true;
		} else {
			TreeNode currentNode = OrgTreeUtils.getNode(rootNode,
					currentFocusNodeId);
			if (currentNode == null) {
				isFocusRootNode = true;
			}
		}

		// 焦点节点不存在时，将焦点移动到根节点上
		if (isFocusRootNode) {
			this.treeListView.getTreeView().focusNode(rootNode);
		}
	}

	/**
	 * 获取当前列表选中的组织Id
	 * 
	 * @param rowPkId
	 * @return
	 */
	public String getCurrentListSelectedOrg(String rowPkId) {
		// Identity by default: the row key is taken to be the org id.
		return rowPkId;
	}

	/**
	 * 是否使用默认列表链接点击事件。
	 * 
	 * @return
	 */
	public boolean isUseDefaultClickEvent() {
		// Overriding to return true restores the framework's default hyperlink handling.
		return false;
	}

	private void clickRow(int rowIndex) {
		BillList billList = this.getControl("billlistap");
		// Only selected rows are searched, so clicking a link in an unselected row opens nothing.
		ListSelectedRowCollection col = billList.getSelectedRows();
		if (Utils.isListEmpty(col)) {
			return;
		}

		for (ListSelectedRow listRow : col) {
			// Rows are matched by row key against the clicked row index; only the first match
			// opens a form.
			if (rowIndex == listRow.getRowKey()) {
				this.showOrgEditForm(listRow.getPrimaryKeyValue());
				break;
			}
		}
	}

	/**
	 * 操作点击事件
	 * 
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// 获得点击的按钮
		String itemKey = evt.getItemKey();
		// The change-record button opens its own list and always cancels the default item
		// handling.
		if ("tblorgchange".equals(itemKey)) {
			this.showOrgChange();
			evt.setCancel(true);
		} else if ("tblhealthcheck".equals(itemKey)) {
			// The health-check button is cancelled only when a confirm dialog was shown instead.
			evt.setCancel(this.healthCheckItemClick());
		}
		// The org filter cache for the current scheme and parameters is cleared on every toolbar
		// click, so later loads rebuild it.
		String key = OrgFilterCacheKey.getKey(this.getOrgViewNumber(),
				this.getView().getFormShowParameter().getCustomParams());
		this.getPageCache().remove(key);
	}

	/**
	 * 界面的健康检查按钮执行操作
	 * 
	 * @return
	 */
	private boolean healthCheckItemClick() {
		// With rows selected, false lets the operation run on them directly. With none, a confirm
		// asks whether to check all organisations, and confirmCallBack invokes the operation after
		// Yes.
		ListSelectedRowCollection selectedRows = ((ListView) this.getView())
				.getSelectedRows();
		if (!CollectionUtils.isEmpty(selectedRows)) {
			return false;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
				"healthcheck", this);
		this.getView().showConfirm(
				ResManager.getKDString("OrgViewTreeListPlugin_1",
						"bos-org-formplugin"),
				MessageBoxOptions.OKCancel, confirmCallBacks);
		return true;
	}

	/**
	 * 显示组织变更记录
	 */
	private void showOrgChange() {
		// The current user needs the given permission item on bos_org_changerecord within this
		// app; otherwise an error names the form's caption.
		if (!PermissionServiceHelper.checkPermission(
				RequestContext.get().getCurrUserId(),
				this.getView().getFormShowParameter().getAppId(),
				"bos_org_changerecord",
				"47150e89000000ac")) {
			String caption = FormMetadataCache.getFormConfig("bos_org_changerecord")
					.getCaption().getLocaleValue();
			this.getView().showErrorNotification(
					BaseMessage.getMessage("M00065",
							new Object[]{caption, BaseMessage.getMessage("M00075")}));

			return;
		}

		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
				"bos_org_changerecord", true, 0,
				false);
		// The child page id is derived from this page's id plus the form id, so it is fixed for
		// this parent page.
		listShowParameter
				.setPageId(this.getView().getPageId() + listShowParameter.getBillFormId());
		this.getView().showForm(listShowParameter);
	}

	/**
	 * 操作执行前事件
	 * 
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		// 判断并执行列表操作
		Object source = args.getSource();
		// Only Donothing operations carry the sort and health-check keys handled here; every other
		// operation is left alone.
		if (!(source instanceof Donothing)) {
			return;
		}

		Donothing operation = (Donothing) args.getSource();
		String operateKey = operation.getOperateKey();

		// 查看排序
		if ("sort".equals(operateKey)) {
			// isNotSortable returns true when sorting must be blocked, and it has already shown a
			// confirm or tip by then.
			if (this.isNotSortable()) {
				args.setCancel(true);
			} else {
				this.showOrgSortForm();
			}
			return;
		} else if (Objects.equals("healthcheck", operateKey)) {
			healthCheck(operation);
		}
	}

	private void healthCheck(Donothing healthCheckOp) {
		// Fills the operation's row list before it runs. When the caller passed an empty list, the
		// list's selected rows are used, and with none, every org id is added in long-number
		// order. It then tags the run with a new repair master id.
		ListSelectedRowCollection listSelectedData = healthCheckOp.getListSelectedData();
		if (listSelectedData == null) {
			return;
		}
		OperateOption option = healthCheckOp.getOption();
		// 如果已设置了修复记录的标记，则直接return
		String masterId = option.getVariableValue(
				"OPERATION_HEALTH_REPAIR_MASTERID", null);
		// A master id already on the option means this run was prepared before, so the rows and id
		// are not set again.
		if (masterId != null) {
			return;
		}

		if (CollectionUtils.isEmpty(listSelectedData)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				// 没有勾选行，则检查全部组织
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(
						"OrgViewTreeListPlugin.healthCheck",
						"bos_org", "id", null,
						"structure.longnumber")) {
					for (Row row : dataSet) {
						ListSelectedRow selectedRow = new ListSelectedRow(
								row.get("id"));
						listSelectedData.add(selectedRow);
					}
				}
			} else {
				listSelectedData.addAll(selectedRows);
			}
		}

		option.setVariableValue("OPERATION_HEALTH_REPAIR_MASTERID",
				Long.toString(DB.genLongId("bos_org")));
		option.setVariableValue("batchop_fastcancel", Boolean.TRUE.toString());

		logger.info("【组织】执行健康检查", listSelectedData.size());
	}

	/**
	 * 操作执行后事件
	 * 
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Only health-check results are post-processed here; other operations keep the base
		// behaviour.
		super.afterDoOperation(args);

		OperationResult operationResult = args.getOperationResult();
		if (operationResult == null) {
			return;
		}

		// 获得点击的按钮
		String operateKey = args.getOperateKey();

		// 健康检查后处理操作结果
		if ("healthcheck".equals(operateKey)) {
			// 如果设置了修复记录，优先使用设置的记录值
			OperateOption option = ((Donothing) args.getSource()).getOption();
			// A missing option or master id is passed on as 0.
			String masterId = option == null ? null
					: option.getVariableValue(
							"OPERATION_HEALTH_REPAIR_MASTERID",
							null);
			this.afterHealthCheck(masterId == null ? 0
					: Long.parseLong(masterId), args.getOperationResult());
			return;
		}
	}

	/**
	 * 健康检查后的提示
	 * 
	 * @param masterId            修复记录主表id
	 * @param operationResult
	 */
	private void afterHealthCheck(long masterId, OperationResult operationResult) {
		// On failure or any error info, the default message is suppressed. Without per-row errors,
		// a non-blank failure message is shown as a tip, and otherwise the success notification
		// appears. With row errors, messages grouped by org open bos_org_healthcheck modally
		// together with the master id.
		List<IOperateInfo> allErrorOrValidateInfo = operationResult
				.getAllErrorOrValidateInfo();
		if (!operationResult.isSuccess()
				|| !CollectionUtils.isEmpty(allErrorOrValidateInfo)
				|| !CollectionUtils.isEmpty(operationResult.getAllErrorInfo())) {
			operationResult.setShowMessage(false);
			if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
				if (!operationResult.isSuccess()) {
					String errorMessage = operationResult.getMessage();
					if (StringUtils.isNotBlank(errorMessage)) {
						this.getView().showTipNotification(errorMessage);
						return;
					}
				}
				this.getView().showSuccessNotification(
						ResManager.getKDString("BosOrgFormplugin_25",
								"bos-org-formplugin"));
			} else {
				Map<Object, List<String>> orgErrorMap = new HashMap<>(
						allErrorOrValidateInfo.size());
				this.mergeRepairError(allErrorOrValidateInfo, orgErrorMap);
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("bos_org_healthcheck");
				formShowParameter.setCustomParam(
						"OPERATION_HEALTH_REPAIR_MASTERID",
						masterId);
				formShowParameter.setCustomParam("OPERATION_HEALTH_REPAIR_ERROR",
						orgErrorMap);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			}
		} else {
			OrgFieldLengthValidator validator = new OrgFieldLengthValidator();
			// On a clean success, a non-blank message from the field-length validator replaces the
			// default operation message.
			String message = validator.validateStructureField();
			if (StringUtils.isNotBlank(message)) {
				operationResult.setShowMessage(false);
				this.getView().showMessage(message);
			}
		}
	}

	/**
	 * 把健康检查结果中的错误按组织合并
	 * 
	 * @param allErrorOrValidateInfo   健康检查结果
	 * @param orgErrorMap   按组织合并的错误信息
	 */
	private void mergeRepairError(List<IOperateInfo> allErrorOrValidateInfo,
			Map<Object, List<String>> orgErrorMap) {
		// Groups error messages by primary key. Non-OperateErrorInfo entries, cancelled operations
		// and entries without a key are skipped. Example: two errors for key 7 and one for key 9
		// give {7: [m1, m2], 9: [m3]}.
		for (IOperateInfo info : allErrorOrValidateInfo) {
			if (!(info instanceof OperateErrorInfo)) {
				continue;
			}

			OperateErrorInfo operateErrorInfo = (OperateErrorInfo) info;
			Object pkValue = operateErrorInfo.getPkValue();
			if ((operateErrorInfo.getErrorCode() != null
					&& operateErrorInfo.getErrorCode().contains("cancelOperate"))
					|| pkValue == null) {
				continue;
			}
			orgErrorMap
					.computeIfAbsent(pkValue, v -> new ArrayList<>(16))
					.add(info.getMessage());
		}
	}

	/**
	 * Passed to the sort form as its view parameter; only the value 1 changes the caption, and
	 * null is passed through as is.
	 */
	protected Long getSortViewId() {
		return null;
	}

	/*
	 * 点击功能前的预检查，子类可重写
	 */
	protected void operationPreCheck(BeforeItemClickEvent evt, String btnKey) {
	}

	/**
	 * 判断是否不可排序
	 * 
	 */
	private boolean isNotSortable() {
		// A true result blocks sorting. With a sort schema other than sortcode or sortnumber, a
		// confirm with renamed buttons is shown, and Yes opens the system parameter page through
		// confirmCallBack. Otherwise a focused node is required, and one flagged as not a parent
		// shows a tip.
		String orgSortSchema = OrgUnitServiceHelper.getOrgSortSchema();
		if (!"sortcode".equals(orgSortSchema) && !"sortnumber".equals(orgSortSchema)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
					"tblsort", this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.getKDString("OrgViewTreeListPlugin_2",
							"bos-org-formplugin"));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.getKDString("OrgViewTreeListPlugin_3",
							"bos-org-formplugin"));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			this.getView().showConfirm(OrgMessage.getMessage("M00047"), "", options,
					ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			return true;
		}

		boolean isNotSortable = false;
		// 获得用户选中的节点id
		Map<String, Object> focMap = this.treeListView.getTreeView().getTreeState()
				.getFocusNode();
		if (focMap == null) {
			isNotSortable = true;
			this.getView().showTipNotification(OrgMessage.getMessage("M00048"));
		} else {
			Object isParent = focMap.get("isParent");
			// A focus node without an isParent entry is treated as sortable.
			if (isParent != null && !(Boolean) isParent) {
				isNotSortable = true;
				this.getView().showTipNotification(OrgMessage.getMessage("M00048"));
			}
		}

		return isNotSortable;
	}

	/**
	 * 显示排序界面
	 * 
	 */
	private void showOrgSortForm() {
		// Opens the modal sort form for the focused node's children, provided the user may act on
		// that node.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_org_sort");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		String parentNodeId = this.treeListView.getTreeView().getTreeState()
				.getFocusNodeId();
		String parentOrgId = this.getParentOrgId(formShowParameter, parentNodeId);
		// A blank result means there is no focus or the focused org is outside the permitted orgs.
		if (StringUtils.isBlank(parentOrgId)) {
			this.getView().showTipNotification(OrgMessage.getMessage("M00049"));
			return;
		}
		Long sortViewId = this.getSortViewId();
		formShowParameter.setCustomParam("view", sortViewId);
		if (sortViewId != null && sortViewId == 1L) {
			formShowParameter.setCaption(ResManager.getKDString(
					"OrgViewTreeListPlugin_5", "bos-org-formplugin"));
		} else {
			formShowParameter.setCaption(ResManager.getKDString(
					"OrgViewTreeListPlugin_6", "bos-org-formplugin"));
		}
		formShowParameter.setCustomParam("parent", parentNodeId);
		// The action id bos_org_sort makes closedCallBack reload the focused node after a save.
		formShowParameter.setCloseCallBack(this.genClosedCallBack(this, "bos_org_sort"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);

		// Only Yes acts: tblsort opens system parameters, and healthcheck reruns the operation,
		// which then takes its rows from beforeDoOperation.
		if (event.getResult() == MessageBoxResult.Yes) {
			String callBackId = event.getCallBackId();
			if ("tblsort".equals(callBackId)) {
				YzjSyncImplUtils.openSysParameterPage(this.getView(), false);
			} else if (Objects.equals("healthcheck", callBackId)) {
				this.getView().invokeOperation(callBackId);
			}
		}
	}

	/**
	 * 获取当前节点的父节点id
	 * 
	 * @param formShowParameter
	 * @param parentNodeId
	 * @return
	 */
	private String getParentOrgId(FormShowParameter formShowParameter,
			String parentNodeId) {
		// Without a focus, the result is an empty string.
		if (StringUtils.isBlank(parentNodeId)) {
			return "";
		}

		List<Long> chargeOrgList = this.getAdminChargeOrgs();
		// A null permission list means any node may be the parent.
		if (chargeOrgList == null) {
			formShowParameter.setCustomParam("parent", parentNodeId);
			return parentNodeId;
		}

		String parentOrgId = "";
		for (int i = 0, max = chargeOrgList.size(); i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			// Example: focus "300" with permitted ids [100, 300] gives "300", while permitted
			// [100] gives "".
			if (parentNodeId.equals(orgId.toString())) {
				parentOrgId = parentNodeId;
				break;
			}

		}
		return parentOrgId;
	}

	/**
	 * 在打开新增界面之前。
	 * 
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		BillShowParameter formShowParameter = e.getParameter();

		Object curNodeId = this.treeListView.getTreeModel().getCurrentNodeId();
		// The current node becomes the default parent of the new org only when the user may act on
		// it.
		if (this.addDefaultParent(curNodeId)) {
			formShowParameter.setCustomParam("parent", curNodeId);
		}
		formShowParameter.setCloseCallBack(
				this.genClosedCallBack(this, OperationStatus.ADDNEW.name()));
		// The org filter cache is cleared so the tree and list reload fresh data after the new org
		// is saved.
		String key = OrgFilterCacheKey.getKey(this.getOrgViewNumber(),
				this.getView().getFormShowParameter().getCustomParams());
		this.getPageCache().remove(key);
	}

	/**
	 * 判断当前节点是否可作为父新增的默认组织
	 * 
	 * @param curNodeId
	 * @return
	 */
	private boolean addDefaultParent(Object curNodeId) {
		// Blank or null nodes never become a default parent.
		if (StringUtils.isBlank(curNodeId)) {
			return false;
		}

		List<Long> chargeOrgList = this.getAdminChargeOrgs();
		if (chargeOrgList == null) {
			return true;
		}

		boolean isAddAble = false;
		for (int i = 0, max = chargeOrgList.size(); i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			// Ids are compared as strings against each permitted org id.
			if (curNodeId.equals(orgId.toString())) {
				isAddAble = true;
				break;
			}
		}
		return isAddAble;
	}

	/**
	 * 显示组织界面编辑表单
	 * 
	 * @param rowPkId   界面主键
	 */
	public void showOrgEditForm(Object rowPkId) {
		String key = OrgFilterCacheKey.getKey(this.getOrgViewNumber(),
				this.getView().getFormShowParameter().getCustomParams());
		// The filter cache is cleared before any edit or add form opens.
		this.getPageCache().remove(key);
		BaseShowParameter formShowParameter = null;
		if (rowPkId == null) {
			formShowParameter = this.getAddNewShowFormParameter();
		} else {
			formShowParameter = this.getEditShowFormParameter(rowPkId);
		}

		// The hook runs before showForm and can reject or extend the parameter.
		this.addEditShowFormParameter(formShowParameter);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 获取显示新增界面的参数
	 */
	private BaseShowParameter getAddNewShowFormParameter() {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
		formShowParameter.setCloseCallBack(
				this.genClosedCallBack(this, OperationStatus.ADDNEW.name()));

		// Applies the same rule as getParentOrgId: the focused node is preset as parent only when
		// it is unrestricted or permitted.
		String parentId = this.treeListView.getTreeView().getTreeState()
				.getFocusNodeId();
		if (StringUtils.isBlank(parentId)) {
			return formShowParameter;
		}

		List<Long> chargeOrgList = this.getAdminChargeOrgs();
		if (chargeOrgList == null) {
			formShowParameter.setCustomParam("parent", parentId);
			return formShowParameter;
		}

		for (int i = 0, max = chargeOrgList.size(); i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (parentId.equals(orgId.toString())) {
				formShowParameter.setCustomParam("parent", parentId);
				break;
			}
		}

		return formShowParameter;
	}

	/**
	 * 获取显示编辑界面的参数
	 */
	private BaseShowParameter getEditShowFormParameter(Object rowPkId) {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setBillStatus(BillOperationStatus.EDIT);
		formShowParameter.setCloseCallBack(
				this.genClosedCallBack(this, OperationStatus.EDIT.name()));

		QFilter filter = null;
		EntityType dataEntityType = ((IListView) this.getView()).getListModel().getDataEntityType();
		// When the list rows are structure rows, the key is the structure id. Otherwise the key is
		// an org id, narrowed to the current view scheme's structure row.
		if (dataEntityType != null
				&& T_ORG_STRUCTURE.equalsIgnoreCase(dataEntityType.getAlias())) {
			filter = new QFilter("id", "=", rowPkId);
		} else {
			filter = new QFilter("org", "=", rowPkId);
			QFilter viewFilter = new QFilter("view.number", "=",
					this.getOrgViewNumber());
			filter = filter.and(viewFilter);
		}

		QFilter[] filters = {filter};
		DynamicObject structObj = QueryServiceHelper.queryOne("bos_org_structure",
				"id,org,parent,isleaf,isfreeze", filters);
		// Without a matching structure row the form opens in edit status but with no primary key
		// or parent information.
		if (structObj != null) {
			formShowParameter.setCustomParam("parent", structObj.get("parent"));
			formShowParameter.setCustomParam("isleaf", structObj.get("isleaf"));
			formShowParameter.setCustomParam("isfreeze", structObj.get("isfreeze"));
			// The form is keyed by the org, not by the structure row that was found.
			formShowParameter.setPkId(structObj.get("org"));
		}

		return formShowParameter;
	}

	/**
	 * 增加组织编辑界面参数
	 * 
	 * @param parameter  组织编辑表单参数
	 */
	public void addEditShowFormParameter(BaseShowParameter parameter) {
		// Both builders return a non-null parameter; overriding classes can add parameters here,
		// and null is rejected with a business exception.
		if (parameter == null) {
			throw new KDBizException(BaseMessage.getMessage("M00014"));
		}
	}

	public CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
		// The action id tells closedCallBack which form closed: bos_org_sort, ADDNEW or EDIT.
		return new CloseCallBack(plugin, actionId);
	}

	/**
	 * 关闭回调
	 * 
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		String actionId = e.getActionId();
		Object returnData = e.getReturnData();

		if ("bos_org_sort".equals(actionId)) {
			// After a saved sort, re-clicking the focused node reloads its children and list in
			// the new order.
			if ("save".equals(returnData)) {
				TreeView treeView = this.treeListView.getTreeView();
				treeView.treeNodeClick("", treeView.getTreeState().getFocusNodeId());
			}
			return;
		}

		// Add and edit forms report through a map; any other return data is ignored.
		if (!(returnData instanceof Map)) {
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
		Object operation = returnDataMap.get("operation");
		// Closing with tblclose, or returning from the bos_org_viewschema_ou view, leaves the tree
		// untouched.
		if (!"tblclose".equals(operation)
				&& !"bos_org_viewschema_ou".equals(returnDataMap.get("view"))) {
			this.refreshTreeNodeAndView(returnDataMap);
		}
	}

	@SuppressWarnings("unlikely-arg-type")
	private void refreshTreeNodeAndView(Map<String, Object> returnDataMap) {
		// Applies an added or edited node to the tree. Root-level cases go to handleRootNode. An
		// edit of the focused node under the same parent only updates its text. In every other
		// case the node is removed from its old place and searched again by id, so it appears
		// under its current parent.
		TreeView treeView = this.getTreeListView().getTreeView();
		TreeNode rootNode = this.getTreeModel().getRoot();
		TreeNode treeNode = (TreeNode) returnDataMap.get("TreeNode");
		if (treeNode == null) { // 若不包含TreeNode，则不做任何操作
			return;
		}

		if (this.handleRootNode(treeNode, rootNode)) {
			return;
		}

		// 若包含TreeNode，根据TreeNode信息，重新加载树和列表
		Map<String, Object> focusNodeMap = treeView.getTreeState()
				.getFocusNode();
		TreeNode oldTreeNode = OrgTreeUtils.getNode(rootNode, treeNode.getId());
		if (focusNodeMap != null) {
			String focusNodeId = focusNodeMap.get("id").toString();
			String focusParentId = focusNodeMap.get("parentid").toString();
			// An empty focus parent id is treated as matching any parent.
			if (treeNode.getId().equals(focusNodeId)
					&& (StringUtils.isEmpty(focusParentId)
							|| treeNode.getParentid().equals(focusParentId))) {
				if (oldTreeNode != null) {
					oldTreeNode.setText(treeNode.getText());
					treeView.updateNode(oldTreeNode);
					TreeNode focusNode = new TreeNode(focusParentId, focusNodeId,
							focusNodeMap.get("text").toString());
					treeView.focusNode(focusNode);
					// The root is written back so the model keeps the renamed node.
					this.getTreeModel().setRoot(rootNode);
				}
				this.refreshBillList();
				return;
			}
		}

		treeView.deleteNode(treeNode.getId());
		// The node is removed from both the view and the model, so the later search re-inserts it
		// without a duplicate.
		rootNode.deleteChildNode(treeNode.getId());

		// 原上级节点已无子节点时，清空其子节点并更新
		if (oldTreeNode != null) {
			TreeNode oldParentNode = OrgTreeUtils.getNode(rootNode,
					oldTreeNode.getParentid());
			if (oldParentNode != null
					&& CollectionUtils.isEmpty(oldParentNode.getChildren())) {
				// An old parent left with an empty child list gets null children and is pushed to
				// the view again.
				oldParentNode.setChildren(null);
				treeView.updateNode(oldParentNode);
			}
		}

		// 按id重新搜索并定位节点
		OrgTreeUtils.removeSearchTreeNodeCache(this.getPageCache(), "_oldSearchText");
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(treeNode.getId(),
				(ListView) this.getView(), this.getOrgViewNumber());
		searchParam.setSearchById(true);
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	/**
	 * Returns true when the root-level change was fully handled. A tree whose root id is "0" is
	 * multi-root, with real roots as its children. Example: a node that was directly under "0" and
	 * now has a parent triggers a full rebuild; a root node keeping no parent is only renamed.
	 */
	private boolean handleRootNode(TreeNode treeNode, TreeNode rootNode) {
		String parentId = treeNode.getParentid();
		boolean isMultiRoot = "0".equals(rootNode.getId());// 是否为多根
		TreeNode oldTreeNode = null;
		if (StringUtils.isNotBlank(parentId)) {
			if (isMultiRoot) {
				oldTreeNode = rootNode.getTreeNode(treeNode.getId());
				if (oldTreeNode == null) {
					return false;
				}

				if ("0".equals(oldTreeNode.getParentid())) {
					this.refreshRootNode();
					return true;
				}
				return false;
			} else {
				return false;
			}
		} else if (isMultiRoot) {
			// oldTreeNode is still null on this branch, so the lookup always runs here.
			if (oldTreeNode == null) {
				oldTreeNode = rootNode.getTreeNode(treeNode.getId());
			}
			if (oldTreeNode != null
					&& "0".equals(oldTreeNode.getParentid())) {
				this.updateNode(rootNode, treeNode, oldTreeNode);
			} else {
				this.refreshRootNode();
			}
		} else {
			// In a single-root tree, a node without a parent is the root itself, so the root is
			// renamed.
			this.updateNode(rootNode, treeNode, rootNode);
		}

		return true;
	}

	private void updateNode(TreeNode rootNode, TreeNode treeNode, TreeNode targetNode) {
		TreeView treeView = this.getTreeListView().getTreeView();
		targetNode.setText(treeNode.getText());
		treeView.updateNode(targetNode);
		treeView.focusNode(targetNode);

		// 重新设置树模型数据，保持与界面上的树一致
		this.getTreeModel().setRoot(rootNode);
		this.refreshBillList();
	}

	/**
	 * 刷新树对应的列表
	 * 
	 */
	public void refreshListView() {
		((IListView) this.getView()).refresh();
	}

	/**
	 * 只刷新单据列表并不刷新树
	 * 
	 */
	public void refreshBillList() {
		// Refreshes only the list control; the tree and its nodes stay as they are.
		BillList billList = this.getControl("billlistap");
		billList.refresh();
	}

	/**
	 * 获取列表选中的组织Id
	 * 
	 * @return
	 */
	public List<Long> getOrgIdsOfSelectedRows() {
		// Converts selected structure keys into org ids within the current view scheme.
		List<Long> ids = this.getSelectedPks();
		return getOrgIdsOfSelectedRows(ids);
	}

	/**
	 * 获取列表选中行的主键
	 * 
	 * @return
	 */
	public List<Long> getSelectedPks() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		if (Utils.isListEmpty(listSelect)) {
			return new ArrayList<>(0);
		}

		List<Long> ids = new ArrayList<>(listSelect.size());
		for (ListSelectedRow row : listSelect) {
			// Keys are converted through their string form, so non-numeric keys throw
			// NumberFormatException.
			ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
		}
		return ids;
	}

	public List<Long> getOrgIdsOfSelectedRows(List<Long> ids) {
		// An empty list returns at once rather than building an empty IN filter.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}

		QFilter viewFilter = new QFilter("view.number", "=",
				this.getOrgViewNumber());
		if (Utils.isListNotEmpty(ids)) {
			viewFilter = viewFilter.and(new QFilter("id", "in", ids));
		}

		QFilter[] filters = {viewFilter};
		String selectProperties = "org";
		// The result follows the loaded map's values, not the order of the selected rows.
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_structure", selectProperties, filters);
		if (CollectionUtils.isEmpty(structureObjMap)) {
			return new ArrayList<>();
		}

		List<Long> orgIds = new ArrayList<>(structureObjMap.size());
		for (DynamicObject structObj : structureObjMap.values()) {
			DynamicObject orgEntity = structObj.getDynamicObject("org");
			// Structure rows without an org reference are skipped.
			if (orgEntity != null) {
				orgIds.add(orgEntity.getLong("id"));
			}

		}

		return orgIds;
	}

	/**
	 * 得到组织结构分录的映射关系
	 * 
	 * @param ids   组织结构Id列表
	 * @return
	 */
	public Map<Long, Long> getSelectedRowsMap(List<Long> ids) {
		// Maps org id to structure id within the current scheme. Example: structure 11 pointing at
		// org 5 gives {5: 11}; if two structure rows share an org, only one of them is kept.
		if (ids.isEmpty()) {
			return new HashMap<>();
		}

		QFilter viewFilter = new QFilter("view.number", "=",
				this.getOrgViewNumber());
		if (Utils.isListNotEmpty(ids)) {
			viewFilter = viewFilter.and(new QFilter("id", "in", ids));
		}

		QFilter[] filters = {viewFilter};
		String selectProperties = "id,org";
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_structure", selectProperties, filters);
		if (CollectionUtils.isEmpty(structureObjMap)) {
			return new HashMap<>();
		}

		Map<Long, Long> pkMap = new HashMap<>(structureObjMap.size());
		for (DynamicObject structObj : structureObjMap.values()) {
			DynamicObject orgEntity = structObj.getDynamicObject("org");
			if (orgEntity != null) {
				pkMap.put(orgEntity.getLong("id"),
						structObj.getLong("id"));
			}
		}

		return pkMap;
	}

	/**
	 * 是否选择行
	 * 
	 * @return
	 */
	public boolean isSelectedRow(boolean isOnlyOne) {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		// Shows a tip and returns false when nothing is selected, or when more than one row is
		// selected and only one is allowed.
		if (Utils.isListEmpty(listSelect)) {
			getView().showTipNotification(BaseMessage.getMessage("M00020"));
			return false;
		} else if (isOnlyOne && listSelect.size() > 1) {
			getView().showTipNotification(BaseMessage.getMessage("M00026"));
			return false;
		}

		return true;
	}

	/**
	 * 在树中搜索
	 * 
	 * @param evt
	 */
	public void search(SearchEnterEvent evt) {
		// Blank text is ignored. The search runs over the whole tree with id 0, using the same
		// controller, node and list filters as tree loads.
		if (StringUtils.isBlank(evt.getText())) {
			return;
		}
		OrgTreeParam orgTreeParam = this.getOrgTreeParam(0L, null);
		// 如果存在可查范围，则只能搜到可查范围内的
		if (!CollectionUtils.isEmpty(orgTreeParam.getOrgRangeList())) {
			QFilter idFilter = new QFilter("id", "in",
					orgTreeParam.getOrgRangeList());
			orgTreeParam.getCustomFilterList().add(idFilter);
		}

		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(),
				(ListView) this.getView(), this.getOrgViewNumber());
		searchParam.getOrgFilterList().addAll(orgTreeParam.getCustomFilterList());
		// The first match is clicked, so the list also follows the search result.
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	/**
	 * 导出前自动加入排序
	 * 
	 */
	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
		super.beforeQueryOfExport(e);
		// The export uses the org sort fields in place of any other order.
		e.setOrderBys(OrgUtils.getOrgSortFields());
	}

	/**
	 * 重新处理查询的结果
	 * 
	 */
	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		super.afterQueryOfExport(e);
		this.rebuildAfterQueryOfExport(e);
	}

	/**
	 * 查询结果包含组织结构视图时，交给可重写的处理方法
	 * 
	 * @param e
	 */
	private void rebuildAfterQueryOfExport(AfterQueryOfExportEvent e) {
		DynamicObject[] queryValues = e.getQueryValues();
		// An empty export needs no rework.
		if (queryValues == null || queryValues.length == 0) {
			return;
		}
		DynamicObject queryValue = queryValues[0];
		// Only the first row's type is inspected; all rows are taken to share it.
		if (queryValue.getDynamicObjectType().getProperties().get("structure") == null) {
			return;
		}

		DynamicObjectCollection structureObjCol = queryValue
				.getDynamicObjectCollection("structure");
		if (CollectionUtils.isEmpty(structureObjCol)) {
			return;
		}

		// The overridable hook runs only when the structure entry exists, is non-empty and has a
		// view property.
		if (structureObjCol.getDynamicObjectType().getProperties().get("view") == null) {
			return;
		}

		this.rebuildAfterQueryOfExport(queryValues);
	}

	/**
	 * Extension point for rewriting exported rows; the default leaves them unchanged.
	 */
	protected void rebuildAfterQueryOfExport(DynamicObject[] queryValues) {
	}

	protected DistributeSessionlessCache getDistributeCache() {
		// Created on first use and then reused by this plugin instance; the region name is used as
		// it stands.
		if (this.cache == null) {
			this.cache = CacheFactory.getCommonCacheFactory()
					.getDistributeSessionlessCache("OrgUnitTreeListPlugin",
							new DistributeCacheHAPolicy(true, true));
		}
		return this.cache;
	}

	/**
	 * 刷新树，定位焦点，并刷新右侧列表
	 * 
	 * @param orgIds   操作的组织Id
	 * @param deleteNode   是否删除节点 区分启用与禁用
	 */
	@SuppressWarnings("unlikely-arg-type")
	protected void refreshTreeAfterDoOperation(List<Object> orgIds, boolean deleteNode,
			String operationKey) {
		// Updates the tree after an operation on the given orgs. In a multi-root tree, a touched
		// top-level node rebuilds everything. If none of the orgs is loaded, the focus or root is
		// re-clicked. Otherwise nodes are removed or relabelled, and the list is refreshed.
		if (orgIds.isEmpty()) {
			return;
		}

		this.refreshCacheAfterDoOperation();
		TreeView tv = this.getControl("treeview");
		TreeNode rootNode = this.getTreeModel().getRoot();
		List<TreeNode> allChildren = new ArrayList<>();
		// Fills allChildren with the loaded nodes for orgIds, updates their labels, and returns
		// the first one found.
		TreeNode focusNode = this.getRefreshTreeFocusNode(orgIds, allChildren,
				operationKey);

		boolean isMultiRoot = Objects.equals("0", rootNode.getId());
		if (isMultiRoot) {
			for (TreeNode child : allChildren) {
				if (Objects.equals("0", child.getParentid())) {
					// 操作的是多根树的根级节点，重新加载树
					this.refreshRootNode();
					return;
				}
			}
		}

		if (focusNode == null) {
			// No affected node is loaded, so re-clicking the focus, or the root when there is
			// none, refreshes the list.
			String focusNodeId = tv.getTreeState().getFocusNodeId();
			if (StringUtils.isBlank(focusNodeId)) {
				tv.treeNodeClick("", rootNode.getId());
			} else {
				tv.treeNodeClick("", focusNodeId);
			}
		} else {
			boolean isIncludeDisable = false;
			// Without the show-disabled property, disabled nodes are treated as hidden.
			if (this.getModel().getProperty("isshowdisabled") != null) {
				isIncludeDisable = Boolean
						.parseBoolean(this.getModel().getValue(
								"isshowdisabled").toString());
			}
			// Example: deleteNode true with show-disabled false removes the nodes from model and
			// view, then clicks the first node's parent; with show-disabled true the nodes stay
			// and are only relabelled.
			boolean isDeleteFrozenTreeNode = deleteNode && !isIncludeDisable;
			this.deleteNodeForRefreshTree(allChildren, isDeleteFrozenTreeNode);

			// The root is written back so the model reflects the removals or label changes.
			this.getTreeModel().setRoot(rootNode);

			if (isDeleteFrozenTreeNode) {
				tv.treeNodeClick("", focusNode.getParentid());
			} else {
				tv.updateNodes(allChildren);
				tv.focusNode(focusNode);
				// 更新节点后，列表去除选中并刷新
				this.refreshList();
			}
		}
	}

	private void refreshCacheAfterDoOperation() {
		// Clears the filter cache built for view type "01" as well as the one for the current
		// scheme and parameters.
		OrgFilterCacheKey keyObj = new OrgFilterCacheKey("01");
		this.getPageCache().remove(keyObj.getKey());
		String key = OrgFilterCacheKey.getKey(this.getOrgViewNumber(),
				this.getView().getFormShowParameter().getCustomParams());
		this.getPageCache().remove(key);
	}

	private void deleteNodeForRefreshTree(List<TreeNode> allChildren,
			boolean isDeleteFrozenTreeNode) {
		TreeView tv = this.getControl("treeview");
		TreeNode rootNode = this.getTreeModel().getRoot();
		// Nothing is removed when the flag is false; the caller then updates the nodes instead.
		for (TreeNode treeNode : allChildren) {
			String nodeId = treeNode.getId();

			if (isDeleteFrozenTreeNode) {
				rootNode.deleteChildNode(nodeId);
				tv.deleteNode(nodeId);
			}
		}
	}

	private void refreshList() {
		BillList billList = this.getControl("billlistap");
		// The selection is cleared first so the refreshed list does not keep rows from before the
		// operation.
		billList.clearSelection();
		this.refreshListView();
	}

	/**
	 * 获取刷新树的焦点节点
	 * 
	 * @param orgIds   操作的组织Id
	 * @param allChildren   需要更新的节点
	 * @return   焦点节点
	 */
	private TreeNode getRefreshTreeFocusNode(List<Object> orgIds,
			List<TreeNode> allChildren, String operationKey) {
		// The "disable" key marks nodes as not enabled and "freeze" marks them frozen; the label
		// map is empty otherwise.
		TreeNode focusNode = null;
		TreeNode rootNode = this.getTreeModel().getRoot();
		Map<String, Object> labelDataMap = new HashMap<>(1);

		// 禁用、冻结单独处理
		if ("disable".endsWith(operationKey)) {
			labelDataMap.put("enable", false);
		} else if ("freeze".endsWith(operationKey)) {
			labelDataMap.put("structure.isfreeze", true);
		}

		for (Object orgId : orgIds) {
			// Orgs whose nodes are not loaded in the tree are skipped.
			TreeNode treeNode = OrgTreeUtils.getNode(rootNode, orgId);
			if (treeNode != null) {
				if (focusNode == null) {
					focusNode = treeNode;
				}
				OrgTreeBuilder.updateNodeLabel(treeNode, labelDataMap, null);

				allChildren.add(treeNode);
			}
		}

		return focusNode;
	}

	protected String getOrgViewType() {
		// The field wins; the page cache is the fallback when the field is unset.
		if (this.orgViewType != null) {
			return this.orgViewType;
		}
		return this.getPageCache().get(ORG_FUNC_ID);
	}

	protected void setOrgViewType(String orgViewType) {
		// Writes the field, the form parameter and the page cache together, so getters and later
		// requests agree.
		this.orgViewType = orgViewType;
		this.getView().getFormShowParameter().setCustomParam(ORG_FUNC_ID, orgViewType);
		this.getPageCache().put(ORG_FUNC_ID, orgViewType);
	}

	protected String getOrgViewNumber() {
		// The field wins; the page cache is the fallback when the field is unset.
		if (this.orgViewSchemeNumber != null) {
			return this.orgViewSchemeNumber;
		}
		return this.getPageCache().get(ORG_VIEW_SCHEME_NUMBER);
	}

	protected void setOrgViewNumber(String orgViewNumber) {
		// Writes all three stores together, like setOrgViewType.
		this.orgViewSchemeNumber = orgViewNumber;
		this.getView().getFormShowParameter().setCustomParam(ORG_VIEW_SCHEME_NUMBER,
				orgViewNumber);
		this.getPageCache().put(ORG_VIEW_SCHEME_NUMBER, orgViewNumber);
	}

	/**
	 * 是否为组织的F7
	 * 
	 * @return
	 */
	private boolean isOrgF7() {
		// Lookup mode of the list show parameter decides F7 behaviour for entity choice and
		// permitted orgs.
		return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
	}

	/**
	 * 为树节点结构添加过滤条件，子类可重写实现
	 * 
	 * @return 过滤条件
	 */
	public QFilter addTreeNodeFilter() {
		// Returned into getOrgTreeParam's filter list; null adds nothing.
		return null;
	}

	/**
	 * 为列表查询添加过滤条件，子类可重写实现
	 * 
	 * @return 过滤条件
	 */
	public QFilter addBillListFilters() {
		// Overridable extra list filter; null means none.
		return null;
	}

	/**
	 * 获取列表主键属性名称<br/>
	 * 子类可重写该方法返回列表主键
	 */
	public String getListPKPropertyName() {
		// The value "id" makes getBuildTreeListFilter use structure.* paths; any other value uses
		// direct structure fields.
		return "id";
	}
}
