/*
 * Drives a lazily loaded organization tree on the left and a bill list of organization-relation
 * records on the right, and narrows the list to the focused tree node. initializeTree builds the
 * root and refreshNode loads children on demand. buildTreeListFilter turns the focused node into a
 * QFilter on the assign-org field, widened to the node's descendants when the include-child
 * checkbox is ticked. Operations finished by the framework are routed to opening a batch form,
 * jumping to another list, or setting or cancelling the default flag on selected rows; the flag
 * changes are saved and the list is refreshed. Subclasses retarget all of this by overriding the
 * package-private getters for view type, schema, field names, form ids and messages.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 业务单元分配部门管理
 */
public abstract class AbstractOrgRelationTreeListPlugin extends StandardTreeListPlugin implements ListRowClickListener
{
    private static final Log log = LogFactory.getLog(AbstractOrgRelationTreeListPlugin.class);

    /**
     * Set to true by filterContainerSearchClick and read by buildTreeListFilter; the host creates
     * the plugin anew for each request, so only the list refresh of that search or reset click
     * ignores the focused tree node.
     */
    protected boolean isFilterContainerSearchClick;

    protected static final String COTROL_TREEVIEW = "treeview";

    /**
     * 描述：列表点击刷新间接操作
     */
    protected static final String ACTION_BOS_REFRESH = "refresh";

    protected static final String PRO_ORGID = "toorg_id";

    protected static final String SET_DEFAULT_TO_ORG = "setdefaulttoorg";

    protected static final String BILLLISTAP = "billlistap";

    protected static final String IS_DEFAULT_TO_ORG = "isdefaulttoorg";

    protected static final String IS_DEFAULT_FROM_ORG = "isdefaultfromorg";

    protected static final String ENTITY_ORG_ORGRELATION_DEPT = "bos_org_orgrelation_dept";

    protected static final String ENTITY_ORG_ORGRELATION = "bos_org_orgrelation";

    protected static final String ENTITY_ORG_ORGRELATION_DEPTUNIT = "bos_org_relation_deptunit";

    /**
     * Callback id that links the overwrite confirmation raised in setDefaultToOrg to the branch in
     * confirmCallBack that carries on with the save.
     */
    protected static final String CALLBACK_CONFIRM_OVERRIDE = "confirmOverride";

    protected static final String OPERATE_CANCEL_DEFAULTTOORG = "canceldefaulttoorg";

    /**
     * 获取组织数据类型
     */
    String getOrgViewType() {
        // Org view type handed to OrgViewUtils for descendant lookups and to OrgTreeSearchParam
        // for tree searches; subclasses override it alongside getSchemaId.
        return "15";
    }

    /**
     * 获取组织视图schema
     */
    long getSchemaId() {
        // Schema id placed on every OrgTreeParam through getOrgUnitTreeParam and used for the
        // single-root check in buildTreeListFilter.
        return 15;
    }

    /**
     * 左树分配组织字段名称
     */
    String getAssignOrgField() {
        // Field of the relation entity that ties a record to the left-tree organization; it drives
        // the list filters, the descendant "in" filter and the org lookup in listRowClick.
        return "fromorg";
    }

    /**
     * 默认组织字段名称
     */
    String getDefaultOrgField() {
        // Boolean field that setOrCancelDefaultToOrg flips and that setDefaultToOrg queries to
        // find an existing default.
        return "isdefaulttoorg";
    }

    String buildConfirmOverrideMsg() {
        return ResManager.getKDString("BosOrgFormplugin_6", "bos-org-formplugin", new Object[0]);
    }

    String buildCurrOrgIsDefaultMsg() {
        return ResManager.getKDString("BosOrgFormplugin_7", "bos-org-formplugin", new Object[0]);
    }

    String getJumpBillFormId() {
        return "bos_org_relation_deptunit";
    }

    String getJumpTreeListFormId() {
        return "bos_org_detpunit_treelist";
    }

    String buildDefaultOrgSuccessMsg() {
        return ResManager.getKDString("BosOrgFormplugin_8", "bos-org-formplugin", new Object[0]);
    }

    String buildCancelDefaultOrgSuccessMsg() {
        return ResManager.getKDString("BosOrgFormplugin_9", "bos-org-formplugin", new Object[0]);
    }

    String buildNoDefaultOrgToCancelMsg() {
        return ResManager.getKDString("BosOrgFormplugin_10", "bos-org-formplugin", new Object[0]);
    }

    // 新建批量设置的表单 ID
    String getNewBatchFormId() {
        return "bos_org_deptscopeset";
    }

    /**
     * 描述：初始化树节点控件的根节点
     */
    @Override
    public void initializeTree(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        log.info("【业务单元分配部门查询】初始化参数：" + customParams);

        // When the form was opened without custom params, an empty map is used instead so that
        // initRootNode never receives null.
        if (customParams == null) {
            customParams = new HashMap<>(0);
        }

        initRootNode(customParams);
    }

    /**
     * 描述：树列表创建后的事件
     * 
     * @param e 参数对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Focusing the root right after data creation makes the first list load follow the root
        // node.
        TreeNode root = this.getTreeModel().getRoot();
        if (root != null) {
            this.getTreeListView().getTreeView().focusNode(root);
        }
    }

    /**
     * 描述：构建树列表过滤条件
     * 
     * @param e 构建树列表过滤条件事件对象
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // The event is cancelled on every path, and the QFilter added at the end of this method is
        // the only node-based condition it supplies.
        e.setCancel(true);

        if (isFilterContainerSearchClick) {
            // 点击过过滤容器查询后，不再按树节点过滤
            return;
        }

        // 根节点（ID为0）不设置过滤条件
        String nodeId = e.getNodeId().toString();
        // Node ids must be numeric strings; Long.parseLong throws NumberFormatException for
        // anything else.
        long orgId = Long.parseLong(nodeId);
        if (orgId == 0) {
            return;
        }

        QFilter treeListFilter = null;
        // Calling toString on the checkbox value requires the model to hold a non-null value here.
        // Example: ticked on org 100 in a multi-root tree gives "assign field in [100 and its
        // descendants]"; unticked gives "assign field = 100"; ticked in a single-root structure
        // adds no filter, so the whole list shows.
        if (Boolean.parseBoolean(this.getModel().getValue("chkincludechild").toString())) {
            // 如果单根结构，保持原顶级筛选逻辑
            if (!OrgTreeUtils.isSingleRoot(getSchemaId(), orgId)) {
                // 多根结构下读取当前组织及其所有下级组织分配的部门
                treeListFilter = this.getNotRootNodeFilter(orgId);
            }
        } else {
            treeListFilter = new QFilter(getAssignOrgField(), "=", orgId);
        }

        if (treeListFilter != null) {
            e.addQFilter(treeListFilter);
        }
    }

    /**
     * 是否单击过滤容器的查询按钮或重置按钮，true表示是单击的，false表示不是单击的
     * 
     * @param args 单击过滤容器查询按钮事件参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        isFilterContainerSearchClick = true;
    }

    /**
     * 描述：单击树节点事件
     * 
     * @param e 参数
     */
    public void treeNodeClick(TreeNodeEvent e) {
        // A click asks the tree view to load the clicked node's children, passing both the parent
        // id and the node id as strings.
        treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()), String.valueOf(e.getNodeId()));
    }

    /**
     * 描述：刷新子节点事件
     * 
     * @param e 参数
     */
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        // getOrgUnitTreeParam always returns a new non-null param, so the null branch in
        // refreshNodeChildren is never reached from this call.
        List<TreeNode> children = refreshNodeChildren(nodeId, getOrgUnitTreeParam(),
            nodeId.equals(this.getTreeModel().getRoot().getId()));
        e.setChildNodes(children);
        // Runs after setChildNodes, so OrgTreeUtils gets the freshly loaded children when it
        // handles single-root expansion.
        OrgTreeUtils.expandSingleRoot(nodeId, this.getTreeListView().getTreeView(), children);
    }

    /**
     * 描述：当节点下存在子节点时, 展开或折叠子节点事件
     * 
     * @param e 参数
     */
    public void expendTreeNode(TreeNodeEvent e) {
        treeListView.getTreeView().expand(e.getNodeId().toString());
    }

    public void search(SearchEnterEvent searchEnterEvent) {
        // Blank search text is ignored and leaves the tree unchanged.
        if (StringUtils.isBlank(searchEnterEvent.getText())) {
            return;
        }

        OrgTreeSearchParam searchParam =
            new OrgTreeSearchParam(searchEnterEvent.getText(), (ListView) this.getView(), getOrgViewType());
        // Click-node mode is used here, whereas listRowClick searches by id.
        searchParam.setClickNode(true);
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // super runs first, so the standard post-operation handling finishes before the custom
        // operation keys are handled.
        super.afterDoOperation(afterDoOperationEventArgs);

        // Only these four operation keys are handled; any other key falls through without extra
        // action.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("newbatch".equals(operateKey))// 新建批量设置
        {
            showDeptScopeSet();
        } else if ("jumptopage".equals(operateKey))// 跳转业务单元分配部门单据页面
        {
            this.showJumpToPage();
        } else if (SET_DEFAULT_TO_ORG.equals(operateKey))// 设置默认分配组织
        {
            this.setDefaultToOrg();
        } else if (AbstractOrgRelationTreeListPlugin.OPERATE_CANCEL_DEFAULTTOORG.equals(operateKey)) {
            this.cancelDefaultToOrg();
        }

    }

    /**
     * 描述： 值更新后的事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // Toggling the checkbox re-clicks the focused node under a loading mask, so the list is
        // filtered again with the new checkbox value; when no node has focus, nothing is
        // refreshed.
        if ("chkincludechild".equals(proName)) {
            BaseMessageUtils.showLoading(getView(), () -> {
                TreeView tv = treeListView.getTreeView();
                Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
                if (focusMap != null) {
                    tv.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(focusMap.get("id")));
                }
            });

        }
    }

    /**
     * 描述：新增部门范围设置
     */
    private void showDeptScopeSet() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss style = new StyleCss();
        parameter.getOpenStyle().setInlineStyleCss(style);
        parameter.setFormId(getNewBatchFormId());

        TreeView tvLeft = this.getControl(COTROL_TREEVIEW);
        // The focused node id goes to the batch form as the "orgNodeId" string; the settings
        // plugin parses it with Long.valueOf, so a node must have focus when "newbatch" runs.
        String currNodeId = tvLeft.getTreeState().getFocusNodeId();
        parameter.setCustomParam("orgNodeId", currNodeId);
        // Closing the batch form comes back through closedCallBack with the "refresh" action,
        // which reloads this list.
        parameter.setCloseCallBack(new CloseCallBack(this, ACTION_BOS_REFRESH));
        this.getView().showForm(parameter);
    }

    /**
     * 描述：跳转业务单元分配部门单据页面
     */
    private void showJumpToPage() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(getJumpBillFormId());
        listShowParameter.setFormId(getJumpTreeListFormId());
        getView().showForm(listShowParameter);
    }

    /**
     * 描述： 弹出一个页面后的返回事件方法
     * 
     * @param e 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Only the "refresh" action triggers a reload, and only when the view is a ListView; other
        // callbacks are ignored.
        if (ACTION_BOS_REFRESH.equals(actionId) && getView() instanceof ListView) {
            ((ListView)getView()).refresh();
        }
    }

    /**
     * 描述：获取当前组织及其所有下级组织的过滤条件
     * 
     * @param orgId 当前选择节点组织ID
     * @return 非顶级过滤条件
     */
    private QFilter getNotRootNodeFilter(long orgId) {
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        // The selected org is the only input id, and the result becomes the value list of an "in"
        // filter on the assign field.
        List<Long> orgIncludeSubs = OrgViewUtils.getSubOrgIdIncludeGrand(getOrgViewType(), orgIds, true, null);

        // A null result is replaced by an empty list, so the QFilter is never built with null
        // values.
        if (Objects.isNull(orgIncludeSubs)) {
            orgIncludeSubs = Collections.emptyList();
        }

        return new QFilter(getAssignOrgField(), "in", orgIncludeSubs);
    }

    /**
     * 描述： 初始化组织树的根节点
     * 
     * @param customParams 参数
     */
    private void initRootNode(Map<String, Object> customParams) {

        // The tree is always initialised from id 0, the same id that buildTreeListFilter treats as
        // needing no filter.
        long rootOrgId = 0;

        OrgTreeParam param = this.getOrgUnitTreeParam();
        param.setId(rootOrgId);
        TreeNode root = OrgTreeUtils.initOrgRoot(param, this.getTreeListView().getTreeView(), this.getTreeModel());

        // The root id returned by OrgTreeUtils becomes the current node, which setDefaultToOrg
        // later reads as the org whose default is being changed.
        String rootId = root.getId();
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(rootId);

        log.debug("左树根节点ID为：" + rootId);

    }

    /**
     * 刷新树节点的子节点
     * 
     * @param nodeId 树节点ID
     * @param param 组织树参数
     * @param isRootNode 是否是根节点
     * @return 子节点
     */
    private List<TreeNode> refreshNodeChildren(String nodeId, OrgTreeParam param, boolean isRootNode) {
        // A null param gives null children instead of an empty list.
        if (param == null) {
            // 数据都没权限，找不到子节点。
            return null;
        }
        // The caller's param is changed in place; every getOrgUnitTreeParam call creates a new
        // object, so no param is shared between refreshes.
        param.setId(Long.parseLong(nodeId));
        return OrgUnitServiceHelper.getTreeChildren(param);
    }

    protected OrgTreeParam getOrgUnitTreeParam() {
        // A new param that carries only the schema id; callers set the node id themselves.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(getSchemaId());
        return param;
    }

    /**
     * 设置默认到组织
     */
    private void setDefaultToOrg() {
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.isEmpty()) {
            return;
        }

        // Setting a default needs exactly one selected row; an empty selection returns silently
        // and more than one row shows a tip.
        if (rows.size() > 1) {
            this.getView().showTipNotification(
                    ResManager.getKDString("AbstractOrgRelationTreeListPlugin_1", "bos-org-formplugin", new Object[0]));
            return;
        }

        long pkId = Long.parseLong(rows.get(0).getPrimaryKeyValue().toString());
        long fromOrgId = Long.parseLong(this.getTreeModel().getCurrentNodeId().toString());

        // Filters for relation records of the current org that already carry the default flag and
        // have this fixed typerelation id.
        QFilter[] qFilters = new QFilter[]{
                new QFilter(this.getAssignOrgField(), "=", fromOrgId),
                new QFilter(this.getDefaultOrgField(), "=", "1"),
                new QFilter("typerelation", "=", 585511977942548480L) };

        // Example: selected row pk 7 while record 5 is already the default gives a map with only
        // key 5, which is not empty and has no entry for 7, so an overwrite confirmation is shown.
        // If the map holds only key 7, the row is already the default and the save path below is
        // taken.
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(ENTITY_ORG_ORGRELATION_DEPT, "id", qFilters);

        // 查询到已经设置有默认分配部门
        if (!doc.isEmpty() && doc.get(pkId) == null) {
            this.getView().showConfirm(this.buildConfirmOverrideMsg(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALLBACK_CONFIRM_OVERRIDE, this));

            return;
        }

        this.setOrCancelDefaultToOrg(true, this.buildCurrOrgIsDefaultMsg(), this.buildDefaultOrgSuccessMsg());
    }

    /**
     * 描述：自定义事件多次询问系统提示框结果后
     * 
     * @param mbce 系统提示框结果事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only a Yes on the overwrite confirmation goes on, and it uses the same save path as the
        // case without a conflict.
        if (CALLBACK_CONFIRM_OVERRIDE.equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            this.setOrCancelDefaultToOrg(true, this.buildCurrOrgIsDefaultMsg(), this.buildDefaultOrgSuccessMsg());
        }
    }

    /**
     * 设置或取消默认部门
     * 
     * @param isSetDefault 是否设置默认部门
     * @param noOrgMessage 无部门消息
     * @param successMessage 成功消息
     */
    private void setOrCancelDefaultToOrg(boolean isSetDefault, String noOrgMessage, String successMessage) {
        // The selection is read again because this method is also reached from confirmCallBack,
        // after the dialog.
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.isEmpty()) {
            return;
        }

        List<Object> pks = new ArrayList<>(rows.size());
        rows.forEach(row -> pks.add(row.getPrimaryKeyValue()));

        QFilter[] qFilters = new QFilter[]{ new QFilter("id", "in", pks) };

        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache(ENTITY_ORG_ORGRELATION_DEPT, qFilters);

        List<DynamicObject> orgRelationObjs = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : doc.entrySet()) {
            DynamicObject orgRelationObj = entry.getValue();
            // Only records whose flag actually changes are collected, so repeating the same
            // operation collects nothing and shows noOrgMessage instead of saving.
            if (isSetDefault) {
                if (!orgRelationObj.getBoolean(this.getDefaultOrgField())) {
                    orgRelationObj.set(this.getDefaultOrgField(), Boolean.TRUE);
                    orgRelationObjs.add(orgRelationObj);
                }
            } else {
                if (orgRelationObj.getBoolean(this.getDefaultOrgField())) {
                    orgRelationObj.set(this.getDefaultOrgField(), Boolean.FALSE);
                    orgRelationObjs.add(orgRelationObj);
                }
            }
        }

        if (CollectionUtils.isEmpty(orgRelationObjs)) {
            this.getView().showTipNotification(noOrgMessage);
            return;
        }

        this.saveAndRefresh(orgRelationObjs, successMessage);

    }

    /**
     * Unlike setting a default, cancelling works on any number of selected rows and asks for no
     * confirmation.
     */
    private void cancelDefaultToOrg() {
        this.setOrCancelDefaultToOrg(false, this.buildNoDefaultOrgToCancelMsg(), this.buildCancelDefaultOrgSuccessMsg());
    }

    /**
     * 保存数据并刷新
     * 
     * @param orgRelationObjs 保存的动态对象集合
     * @param successMsg 成功的消息
     */
    private void saveAndRefresh(List<DynamicObject> orgRelationObjs, String successMsg) {
        if (CollectionUtils.isEmpty(orgRelationObjs)) {
            return;
        }

        log.info("调用业务单元分配部门保存操作");
        OperateOption operateOption = OperateOption.create();
        // The "source" variable is "update" here, while the settings plugin sends "addnew" when it
        // creates records.
        operateOption.setVariableValue("source", "update");

        OperationResult operationResult = OperationServiceHelper.executeOperate("save", ENTITY_ORG_ORGRELATION_DEPT,
                orgRelationObjs.toArray(new DynamicObject[orgRelationObjs.size()]), operateOption);

        // On success the user is notified and the list reloads; on failure the operation result is
        // shown and the list is left unchanged.
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(successMsg);
            BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
            billList.refresh();
        } else {
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * 描述：列表行单击事件
     * 
     * @param evt 单击事件参数对象
     */
    public void listRowClick(ListRowClickEvent evt) {
        // The default row-click handling is cancelled; this method decides what a row click does.
        evt.setCancel(true);

        // When the helper returns false, the click does not move the tree.
        if (!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
            return;
        }

        ListSelectedRow row = evt.getCurrentListSelectedRow();
        if (row == null) {
            return;
        }

        // Loads only the assign-org field of the clicked record from the relation entity; a
        // missing record or empty field ends the method.
        DynamicObject orgDeptObj = BusinessDataServiceHelper.loadSingleFromCache(row.getPrimaryKeyValue(), ENTITY_ORG_ORGRELATION,
                getAssignOrgField());
        if (orgDeptObj == null || orgDeptObj.getDynamicObject(this.getAssignOrgField()) == null) {
            return;
        }

        DynamicObject orgObj = orgDeptObj.getDynamicObject(this.getAssignOrgField());
        OrgTreeSearchParam searchParam =
            new OrgTreeSearchParam(orgObj.getString("id"), (ListView) this.getView(), this.getOrgViewType());
        // The tree is searched by the id of the record's assigned org, so the node of that org
        // gets focus.
        searchParam.setSearchById(true);
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }

}
