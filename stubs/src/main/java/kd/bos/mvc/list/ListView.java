/*
 * Stand-in for the host platform's list view (part of the host stand-in): the view of a list of the
 * entity of its form file (else of its bill form id). It builds the columns of the list's form file
 * (beforeCreateListColumns), queries rows with the list's filters, the clicked tree node's filters
 * (buildTreeListFilter), the tree plugins' base-data controller filters, in a lookup the filters
 * of the controllers registered on a base-data entity, and the plugins' filters and order
 * (setFilter), opens bill forms (beforeShowBill), runs operations on the
 * selected rows, exports, and runs the tree of a tree list (its "treeview" control): the tree
 * plugins' initializeTree, lazy children (refreshNode), expand, click, search, and list row clicks.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormView;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Query;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView, ITreeListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private final TreeListModel treeModel = new TreeListModel(nodeId -> queryTreeNodeChildren(null, nodeId));
    private final List<QFilter> treeFilters = new ArrayList<>();
    private SetFilterEvent lastFilter;
    private LocaleString title;

    public ListView(ListShowParameter parameter, Map<String, Object> form, FormView parent) {
        super(parameter, form, parent);
    }

    @Override
    public String getBillFormId() {
        ListShowParameter parameter = getFormShowParameter();
        return parameter.getBillFormId();
    }

    private String entityName() {
        return (String) form.getOrDefault("entity", getBillFormId());
    }

    @Override
    public IListModel getListModel() {
        return () -> (EntityType) Metadata.entity(entityName());
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        }
    }

    private void fireTree(Consumer<StandardTreeListPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) plugin);
            }
        }
    }

    /** The list plugins hear the list's toolbar too. */
    @Override
    protected void registerListeners() {
        super.registerListeners();
        Toolbar toolbar = getControl("toolbarap");
        if (toolbar != null) {
            fireList(toolbar::addItemClickListener);
        }
    }

    /** A tree list builds its tree (root "0" unless a plugin sets one) before its data. */
    @Override
    protected void beforeData() {
        TreeView treeView = getTreeView();
        if (treeView != null) {
            treeView.setHandlers(this::clickTreeNode, this::queryTreeNodeChildren);
            fireTree(plugin -> plugin.initializeTree(new EventObject(this)));
            if (treeModel.getRoot() == null) {
                treeModel.setRoot(new TreeNode("", "0", "", true));
                treeView.addNode(treeModel.getRoot());
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void beforeBind() {
        for (Map<String, String> column : (List<Map<String, String>>) form.getOrDefault("columns", Collections.emptyList())) {
            columns.add(new ListColumn(column.get("key"), new LocaleString(column.get("caption"))));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        fireList(plugin -> plugin.beforeCreateListColumns(args));
    }

    public List<IListColumn> getListColumns() {
        return columns;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void refreshTreeView() {
        // the client shows the model's nodes themselves
    }

    @Override
    public void refresh() {
        ListShowParameter parameter = getFormShowParameter();
        lastFilter = new SetFilterEvent(new ArrayList<>(parameter.getListFilterParameter().getQFilters()));
        lastFilter.getQFilters().addAll(treeFilters);
        fireTree(plugin -> plugin.buildBaseDataControllerListFilter(lastFilter.getQFilters()));
        EntityType type = getListModel().getDataEntityType();
        if (parameter.isLookUp() && type instanceof BasedataEntityType) {
            BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, parameter, BasedataControllerSourceEnum.F7);
            for (IBasedataController controller : BasedataHelper.createPlugin(((BasedataEntityType) type).getBasedataControllersProp())) {
                controller.buildBaseDataCoreFilter(event);
            }
            lastFilter.getQFilters().addAll(event.getQfilters());
        }
        fireList(plugin -> plugin.setFilter(lastFilter));
    }

    /** The rows the list shows: the key fields of its columns under the filters and order. */
    public DynamicObjectCollection getListRows() {
        return request(() -> {
            refresh();
            StringBuilder fields = new StringBuilder("id");
            for (IListColumn column : columns) {
                if (Metadata.entity(entityName()).getProperty(column.getListFieldKey().split("\\.")[0]) != null) {
                    fields.append(',').append(column.getListFieldKey());
                }
            }
            return Query.query(entityName(), fields.toString(), lastFilter.getQFilters().toArray(new QFilter[0]), lastFilter.getOrderBy(), -1);
        });
    }

    /** The filter event of the last query, as the plugins left it. */
    public SetFilterEvent getLastFilter() {
        return lastFilter;
    }

    public void updateTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getTitle() {
        return title;
    }

    /** The user opens a row (or, with a null pk, a new bill) from the list. */
    public void showBill(Object pk) {
        request(() -> openBill(pk));
    }

    private void openBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(bill);
        fireList(plugin -> plugin.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = getControl("billlistap");
        return billList == null ? new ListSelectedRowCollection() : billList.getSelectedRows();
    }

    /** The user selects list rows by their primary keys. */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        ((BillList) getControl("billlistap")).setSelectedRows(rows);
    }

    /** The user clicks a list row. */
    public void clickListRow(Object pk) {
        ListRowClickEvent event = new ListRowClickEvent(this, currentRow(pk));
        request(() -> fireList(plugin -> plugin.listRowClick(event)));
    }

    /** The user double-clicks a list row. */
    public void doubleClickListRow(Object pk) {
        ListRowClickEvent event = new ListRowClickEvent(this, currentRow(pk));
        request(() -> fireList(plugin -> plugin.listRowDoubleClick(event)));
    }

    private ListSelectedRow currentRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.setCurrentSelectedRowInfo(row);
        }
        return row;
    }

    /** Runs an operation of the list's entity on the selected rows, which the plugins may change. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        return request(() -> operate(operationKey));
    }

    private OperationResult operate(String operationKey) {
        Donothing operate = new Donothing(operationKey);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(getSelectedRows());
        operate.setListSelectedData(rows);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            pks.add(row.getPrimaryKeyValue());
        }
        DynamicObject[] objects = Query.load(entityName(), new QFilter[] {new QFilter("id", "in", pks)}, null);
        OperationResult result = Operations.execute(operationKey, entityName(), objects, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** The user exports the list: its objects in the export order the plugins set. */
    public DynamicObject[] export() {
        return request(() -> {
            refresh();
            BeforeQueryOfExportEvent before = new BeforeQueryOfExportEvent(this);
            fireList(plugin -> plugin.beforeQueryOfExport(before));
            DynamicObject[] objects = Query.load(entityName(), lastFilter.getQFilters().toArray(new QFilter[0]), before.getOrderBys());
            AfterQueryOfExportEvent after = new AfterQueryOfExportEvent(this, objects);
            fireList(plugin -> plugin.afterQueryOfExport(after));
            return objects;
        });
    }

    private TreeNode node(String nodeId) {
        return treeModel.getRoot() == null ? null : treeModel.getRoot().getTreeNode(nodeId);
    }

    /** A click on a tree node: the plugins' click, then the list filtered by the node. */
    public void clickTreeNode(String parentId, String nodeId) {
        request(() -> clickNode(parentId, nodeId));
    }

    private void clickNode(String parentId, String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        TreeNode node = node(nodeId);
        getTreeView().focusNode(node == null ? new TreeNode(parentId, nodeId, "") : node);
        fireTree(plugin -> plugin.treeNodeClick(new TreeNodeEvent(getTreeView(), parentId, nodeId)));
        BuildTreeListFilterEvent event = new BuildTreeListFilterEvent(this, nodeId);
        fireTree(plugin -> plugin.buildTreeListFilter(event));
        treeFilters.clear();
        treeFilters.addAll(event.getQFilters());
    }

    /** The children of a node that may have some come (anew) from the plugins' refreshNode. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNode node = node(nodeId);
        if (node == null || node.getChildren() == null) {
            return;
        }
        RefreshNodeEvent event = new RefreshNodeEvent(getTreeView(), nodeId);
        request(() -> fireTree(plugin -> plugin.refreshNode(event)));
        if (event.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(event.getChildNodes()));
        }
    }

    /** The user expands a tree node. */
    public void expandTreeNode(String nodeId) {
        request(() -> {
            fireTree(plugin -> plugin.expendTreeNode(new TreeNodeEvent(getTreeView(), null, nodeId)));
            TreeNode node = node(nodeId);
            queryTreeNodeChildren(node == null ? "" : node.getParentid(), nodeId);
        });
    }

    /** The user searches the tree. */
    public void searchTree(String text) {
        request(() -> fireTree(plugin -> plugin.search(new SearchEnterEvent(getTreeView(), text))));
    }
}
