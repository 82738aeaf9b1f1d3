/*
 * Drives a tree-plus-list page for relations between organizations and duties. The tree root lists
 * enabled duty groups, whose ids carry a "group_" prefix, and each group expands into its enabled
 * duties. Clicking a node filters the list by group or by duty. Adding a relation needs a duty
 * node in focus: the new button opens an organization picker that hides orgs already linked within
 * the same group, and the closed callback saves one relation per chosen org. For administrators
 * with limited scope, the governed org ids are computed once, kept in the page cache, and applied
 * to the list, filter columns and pickers.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 部门关系属性Plugin
 * 
 */
public class OrgDutyRelationListPlugin extends StandardTreeListPlugin {
    private static final Log logger = LogFactory.getLog(OrgDutyRelationListPlugin.class);
    /**
     * Page cache key for the governed org ids. It holds an empty string when no restriction
     * applies and a JSON set of ids otherwise, so an absent key means "not computed yet".
     */
    private static final String PERM_ADMIN_ORGIDS = "permAdminOrgIds";

    /**
     * The root id yields the duty groups. Any other id goes to getOrgDuty, which returns children
     * only for "group_" ids, so duty nodes stay leaves.
     */
    public void refreshNode(RefreshNodeEvent e) {
        List<TreeNode> childNodes = null;
        // 根节点
        String nodeId = e.getNodeId().toString();
        if (getTreeModel().getRoot().getId().equals(nodeId)) {
            childNodes = getOrgDutyGroup();
        } else {
            childNodes = getOrgDuty(nodeId);
        }
        e.setChildNodes(childNodes);
    }

    /**
     * Rebuilds the node from the tree model and marks it opened, so the view shows the node
     * expanded together with its refreshed children.
     */
    public void expendTreeNode(TreeNodeEvent e) {
        String nodeId = (String) e.getNodeId();
        TreeNode node = getTreeListView().getTreeModel().refreshNode(nodeId);
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }

    /**
     * Delegates to the tree view, which queries the clicked node's children under its parent and
     * in turn drives refreshNode and the list filter.
     */
    public void treeNodeClick(TreeNodeEvent e) {
        String groupNodeId = e.getNodeId().toString();
        treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), groupNodeId);
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // The default tree filter is cancelled and replaced by one built from the node id. The
        // root adds no filter, so it shows every relation the other filters allow.
        e.setCancel(true);
        String nodeId = e.getNodeId().toString();
        if (!nodeId.equals(getTreeModel().getRoot().getId())) {
            e.addQFilter(getFilterByNodeId(nodeId));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 管理员管辖组织
        Set<Long> permAdminOrgIds = getPermAdminOrgIds();
        if (permAdminOrgIds != null) {
            e.getQFilters().add(new QFilter("org", "in", permAdminOrgIds));
        }
    }

    /**
     * For example, "group_12" gives orgduty.group = 12 and "34" gives orgduty = 34. Any other
     * non-numeric id fails in Long.valueOf with NumberFormatException.
     */
    private static QFilter getFilterByNodeId(String nodeId) {
        QFilter qFilter = null;
        String idSplit = "group_";
        if (nodeId.startsWith(idSplit)) {
            String groupId = nodeId.substring(idSplit.length());
            qFilter = new QFilter("orgduty.group", "=", Long.valueOf(groupId));
        } else {
            qFilter = new QFilter("orgduty", "=", Long.valueOf(nodeId));
        }
        return qFilter;
    }

    /**
     * Checked for the current user on bos_org_dutyrelation within this view's app. Both item
     * handlers return early without it, so the new button then neither validates the focus nor
     * opens the picker.
     */
    private boolean hasNewPermission() {
        return PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(),
            this.getView().getFormShowParameter().getAppId(), "bos_org_dutyrelation");
    }

    /**
     * 新增前根据选中的属性判断
     * 
     * 
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (!hasNewPermission()) {
            return;
        }
        if ("tblnew".equals(evt.getItemKey())) {
            // Group nodes have parent "0", and the root or no focus gives a blank parent. Only a
            // duty node passes, which addOrg needs because it takes the duty id from the focused
            // node.
            boolean isNotSelectedDuty = false;
            Map<String, Object> focusNode = getFocusNode();
            if (focusNode == null) {
                isNotSelectedDuty = true;
            } else {
                Object nodeParentId = focusNode.get("parentid");
                if (StringUtils.isBlank(nodeParentId) || "0".equals(nodeParentId.toString())) {
                    isNotSelectedDuty = true;
                }
            }
            if (isNotSelectedDuty) {
                this.getView().showTipNotification(ResManager.getKDString("OrgDutyRelationListPlugin_0", "bos-org-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!hasNewPermission()) {
            return;
        }
        // 新增之后弹出组织F7,排除已有的组织,添加属性关系
        if ("tblnew".equals(evt.getItemKey())) {
            showOrgF7();
        }
    }

    /**
     * 构建组织查询F7
     *
     */
    private void showOrgF7() {
        // The close callback's action id "bos_adminorg" is what closedCallBack matches to route
        // the picked rows to addOrg. Without a focused node, nothing is shown.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_org", true);
        Map<String, Object> focusNode = getFocusNode();
        if (focusNode == null) {
            return;
        }
        // 注册回调
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_adminorg"));
        listShowParameter.setCustomParam("orgFuncId", "01");
        listShowParameter.setCustomParam("orgViewSchemeNumber", "01");
        // 组织过滤
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // 过滤该属性下已经维护的组织
        Object nodeParentId = focusNode.get("parentid");
        // 管理员管辖组织
        Set<Long> permAdminOrgIds = getPermAdminOrgIds();
        // The focused duty's parent is its group node id, "group_<id>", so stripping the prefix
        // gives the group id.
        if (StringUtils.isNotBlank(nodeParentId)) {
            // 属性分组关联的组织
            String selectFields = "org";
            String idSplit = "group_";
            String groupId = nodeParentId.toString().substring(idSplit.length());
            // Relations of every duty in this group are gathered, so an org already linked to any
            // duty of the group is hidden. This matches the one-org-per-group rule in the save
            // validator.
            QFilter[] filters = { new QFilter("orgduty.group", "=", Long.valueOf(groupId)) };
            DynamicObjectCollection orgDutyCol =
                QueryServiceHelper.query("bos_org_dutyrelation", selectFields, filters);
            if (Utils.isListNotEmpty(orgDutyCol)) {
                Set<Long> orgIds = new HashSet<>(orgDutyCol.size());
                for (DynamicObject orgDuty : orgDutyCol) {
                    orgIds.add(orgDuty.getLong("org"));
                }
                // 管理员管辖组织-过滤排除维护过的组织
                if (permAdminOrgIds != null) {
                    // For restricted administrators, used orgs are removed from the governed set
                    // itself. That set is rebuilt from the cached JSON on each call, so the cache
                    // entry is unchanged.
                    permAdminOrgIds.removeAll(orgIds);
                } else {
                    // For unrestricted users, used orgs are excluded directly by id.
                    QFilter qFilter = new QFilter("id", "not in", orgIds);
                    listFilterParameter.setFilter(qFilter);
                }
            }
        }
        if (permAdminOrgIds != null) {
            listFilterParameter.setFilter(new QFilter("id", "in", permAdminOrgIds));
        }
        // 数据权限中的组织，而不是列表structure中数据权限的组织结果
        QFilter dataRuleForBdProp = PermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
            this.getView().getFormShowParameter().getAppId(), "bos_org_dutyrelation", "org");
        // The data rule covers the org property of the relation entity, narrowing the picker to
        // orgs the user may assign, not to orgs visible in this list; it adds to the filters above.
        if (dataRuleForBdProp != null) {
            listFilterParameter.getQFilters().add(dataRuleForBdProp);
        }
        this.getView().showForm(listShowParameter);
    }

    /**
     * 回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The base class handles its own callbacks first. Cancelling the picker gives a null or
        // empty selection, which addOrg ignores.
        super.closedCallBack(evt);
        if ("bos_adminorg".equals(evt.getActionId())) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)evt.getReturnData();
            addOrg(selectedRows);
        }
    }

    /**
     * 组织弹出选择后保存--属性部门关系
     * 
     * @param selectedRows
     */
    private void addOrg(ListSelectedRowCollection selectedRows) {
        // 判断是否点击的是确定
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // 当前选中的属性节点
        Map<String, Object> focusNode = getFocusNode();
        if (focusNode == null) {
            return;
        }
        // Duty nodes carry the raw duty id as a string, for example "34", which is used both for
        // the lookup filter and for refreshing the list.
        Object orgDutyId = focusNode.get("id");
        DynamicObject[] dataEntities = new DynamicObject[selectedRows.size()];
        int index = 0;
        QFilter orgFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        QFilter orgDutyFilter = new QFilter("id", "in", orgDutyId);
        // The selected orgs and the duty are loaded in two batch calls instead of one per row. The
        // org map is keyed by primary key, matching row.getPrimaryKeyValue().
        Map<Object, DynamicObject> id2orgMap =
            BusinessDataServiceHelper.loadFromCache("bos_adminorg", "org", new QFilter[] {orgFilter});
        Map<Object, DynamicObject> id2orgDutyMap =
            BusinessDataServiceHelper.loadFromCache("bos_org_duty", new QFilter[] {orgDutyFilter});
        for (ListSelectedRow row : selectedRows) {
            DynamicObject orgDuty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
            orgDuty.set("org", id2orgMap.get(row.getPrimaryKeyValue()));
            // The id is parsed to long because the node stores it as a string, and the map lookup
            // needs the numeric key. A picked org missing from the org map leaves "org" null on
            // its relation.
            orgDuty.set("orgduty", id2orgDutyMap.get(Long.parseLong(orgDutyId.toString())));
            OrgViewUtils.genCommonField(orgDuty, true);
            dataEntities[index++] = orgDuty;
        }

        logger.info("调用部门属性管理保存操作");
        // All new relations are saved in one "save" operation, so the save validators run over the
        // whole batch. On failure, the operation result is shown instead of the success tip.
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("save", "bos_org_dutyrelation", dataEntities, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(
                ResManager.getKDString("OrgDutyRelationListPlugin_3", "bos-org-formplugin", new Object[0]));
        } else {
            this.getView().showOperationResult(operationResult);
        }
        // 刷新右侧列表
        treeListView.getTreeView().treeNodeClick(String.valueOf(focusNode.get("parentid")), String.valueOf(orgDutyId));
    }

    /**
     * 新增、修改之前，判断组织是否处于失效组织架构版本，失效则不可操作
     *
     * @param event
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        // The org of the record being opened is looked up by primary key. When no stored relation
        // has that id, the form is blocked with a tip.
        Object pkId = event.getParameter().getPkId();
        // 放入查询条件
        QFilter idFilter = new QFilter("id", "=", pkId);
        QFilter[] filters = { idFilter };
        // select 组织  from 部门关系属性 where id = ?
        DynamicObject dutyObj = QueryServiceHelper.queryOne("bos_org_dutyrelation", "org", filters);
        if (dutyObj == null) {
            this.getView().showTipNotification(ResManager.getKDString("OrgDutyRelationListPlugin_1", "bos-org-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // An org whose structure version in view 1 is frozen must not be edited, so finding such a
        // row cancels opening the form.
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.TRUE);
        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter orgFilter = new QFilter("org", "=", dutyObj.getLong("org"));
        QFilter[] qFilters = { freezeFilter, viewFilter, orgFilter };
        // select 1 from 组织架构版本表 where 冻结状态 = true  and 视图 = 1 and 组织 = ?
        // 存在冻结的组织架构版本则不允许操作
        if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
            this.getView().showTipNotification(ResManager.getKDString("OrgDutyRelationListPlugin_2", "bos-org-formplugin", new Object[0]));
            event.setCancel(true);
        }
    }

    /**
     * 获取当前焦点节点
     * 
     * @return
     */
    private Map<String, Object> getFocusNode() {
        // The state map holds the focused node's "id" and "parentid" as used above, and is null
        // when nothing is focused.
        return treeListView.getTreeView().getTreeState().getFocusNode();
    }

    /**
     * 获取属性分组节点
     * 
     * @return
     */
    private List<TreeNode> getOrgDutyGroup() {
        // Groups get parent "0", id "group_"+id, an empty children list and a closed state, so
        // each group loads its duties only when it is expanded through refreshNode.
        List<TreeNode> groupNodes = new ArrayList<TreeNode>();
        // 根节点下加载有效的岗位组
        String selectFields = "id,name";
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {enableFilter};
        DynamicObjectCollection orgDutyGroupCol = QueryServiceHelper.query("bos_org_dutygroup", selectFields, filters);
        if (Utils.isListEmpty(orgDutyGroupCol)) {
            return groupNodes;
        }
        String idSplit = "group_";
        for (DynamicObject group : orgDutyGroupCol) {
            TreeNode groupNode = new TreeNode();
            groupNode.setParentid("0");
            groupNode.setId(idSplit + group.getString("id"));
            groupNode.setText(group.getString("name"));
            groupNode.setChildren(new ArrayList<TreeNode>());
            groupNode.setIsOpened(false);
            groupNodes.add(groupNode);
        }
        return groupNodes;
    }

    /**
     * Only "group_" ids load children. Blank ids and plain duty ids return an empty list. Each
     * duty node's parent is set to the group node id, which beforeItemClick and showOrgF7 read
     * back as "parentid".
     */
    private List<TreeNode> getOrgDuty(String groupNodeId) {
        List<TreeNode> dutyNodes = new ArrayList<TreeNode>();
        String selectFields = "id,name";
        if (StringUtils.isBlank(groupNodeId)) {
            return dutyNodes;
        }
        // 加载有效的岗位
        String idSplit = "group_";
        if (groupNodeId.startsWith(idSplit)) {
            String groupId = groupNodeId.substring(idSplit.length());
            QFilter groupFilter = new QFilter("group", "=", Long.valueOf(groupId));
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = {groupFilter, enableFilter};
            DynamicObjectCollection orgDutyCol = QueryServiceHelper.query("bos_org_duty", selectFields, filters);
            if (Utils.isListEmpty(orgDutyCol)) {
                return dutyNodes;
            }
            for(DynamicObject dutyObj :orgDutyCol){
                TreeNode dutyNode = new TreeNode();
                dutyNode.setParentid(groupNodeId);
                dutyNode.setId(dutyObj.getString("id"));
                dutyNode.setText(dutyObj.getString("name"));
                dutyNodes.add(dutyNode);
            }
            return dutyNodes;
        }
        return dutyNodes;
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // 对于基础属性内字段的过滤设置
        if (null != fieldName && fieldName.startsWith("org.")) {
            // 管理员管辖组织
            Set<Long> permAdminOrgIds = getPermAdminOrgIds();
            if (permAdminOrgIds != null) {
                args.addCustomQFilter(new QFilter("id", "in", permAdminOrgIds));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 对于组织的选择进行过滤
        if (Objects.equals("bos_org", args.getRefEntityId())) {
            // 管理员管辖组织
            Set<Long> permAdminOrgIds = getPermAdminOrgIds();
            if (permAdminOrgIds != null) {
                args.getQfilters().add(new QFilter("id", "in", permAdminOrgIds));
            }
        }
    }

    /**
     * 获取当前用户作为管理员时可操作的管辖组织
     * 
     * @return 返回null。表示管理员非受限管理员。
     */
    private Set<Long> getPermAdminOrgIds() {
        // 返回null，表示不进行权限控制。
        // 不为null，表示管理员，对于管辖以外的数据不允许修改。
        String cacheOrgIds = getPageCache().get(PERM_ADMIN_ORGIDS);
        if (cacheOrgIds == null) {
            long userId = RequestContext.get().getCurrUserId();
            Set<Long> orgIds = null;
            // 是管理员
            if (PermissionServiceHelper.isAdminUser(userId)) {
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAdminChargeOrg(userId, "01", false);
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    orgIds = new HashSet<>(hasPermOrgResult.getHasPermOrgs());
                }
            }
            if (orgIds == null) {
                getPageCache().put(PERM_ADMIN_ORGIDS, "");
            } else {
                getPageCache().put(PERM_ADMIN_ORGIDS, SerializationUtils.toJsonString(orgIds));
            }
            return orgIds;
        } else if (cacheOrgIds.length()==0) {
            return null;
        } else {
            return new HashSet<>(SerializationUtils.fromJsonStringToList(cacheOrgIds, Long.class));
        }
    }
}
