/*
 * Sets up the dialog for moving organization nodes. It registers click listeners for the move,
 * delete and uncheck buttons and the toolbar, and enter listeners on the two search boxes when
 * they exist. On new data it builds the schema tree: one opened root node, with the enabled view
 * schemas as its children. The tree, check and search callbacks it implements have empty bodies
 * here.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// 移动组织节点的表单插件
public class OrgMoveFormPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    public static final String AP_SCHEMA_TREE = "schematree";//组织形态树

    @Override
    public void afterCreateNewData(EventObject e) {
        initSchemaTree();
    }

    // 注册事件监听
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView schemaTree = this.getControl(AP_SCHEMA_TREE);//组织形态树

        //按钮事件
        addClickListeners("btn_move", "btn_deletenode", "btn_uncheckunit", "btn_uncheckview");
        //工具按钮
        addItemClickListeners("toolbarap");
        /*搜索框*/
        Search orgsearchap = this.getView().getControl("basesearchap");
        if (orgsearchap != null) {
            orgsearchap.addEnterListener(this);
        }
        Search viewsearchap = this.getView().getControl("newsearchap");
        if (viewsearchap != null) {
            viewsearchap.addEnterListener(this);
        }

    }

    // 构建组织形态树
    private void initSchemaTree() {
        TreeView schemaTree = this.getControl(AP_SCHEMA_TREE);

        // 添加根节点
        String rootId = "0";
        // The root gets id "0" and an empty parent id. Every child uses "0" as its parent, which
        // ties the query results under this root.
        TreeNode rootNode = new TreeNode("", rootId, ResManager.getKDString("OrgMoveFormPlugin_0", "bos-org-formplugin", new Object[0]));
        rootNode.setIsOpened(true);


        String selectFields = "id,name,treetype";
        // 查询所有启用的组织视图作为顶级节点
        QFilter filter = new QFilter("enable", "=", true);
        QFilter[] filters = {filter,};
        List<TreeNode> nodeList = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.org.OrgMoveFormPlugin.initSchemaTree",
                "bos_org_viewschema", selectFields, filters, "isdefault desc,number")) {
            for (Row strucObj : dataSet) {
                String id = strucObj.getString("id");//视图id
                String name = strucObj.getString("name");//视图名
                TreeNode node = new TreeNode(rootId, id, name);
                nodeList.add(node);
            }
            // Children are attached inside the try but after the loop, so they hold every row
            // read. An empty query leaves the root with an empty list.
            rootNode.setChildren(nodeList);

        }
        schemaTree.addNode(rootNode);

        // Focus is skipped when no schema is enabled, leaving only the root shown.
        if (!nodeList.isEmpty()) {
            TreeNode firstNode = nodeList.get(0);//默认选中第一个
            schemaTree.focusNode(firstNode);
        }
    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }
}
