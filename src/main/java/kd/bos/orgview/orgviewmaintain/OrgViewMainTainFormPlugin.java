/*
 * Maintains an org view schema from the orgs of another: the schema tree lists the schemas of the
 * tree type, the left tree the orgs of the left schema (limited to the sourceTreeViewRange custom
 * parameter, the first one focused when checkFirstNode), the right tree the maintained schema.
 * btnadd puts the left tree's focused org into the maintained schema under the right tree's
 * focused org, through the save operation; closing after such a change returns ischanged.
 */
package kd.bos.orgview.orgviewmaintain;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * State passes between events through the page cache: schemaId is written once when the page opens
 * and read by each click to save into and rebuild the right tree, and the change flag is set by
 * click and read by beforeClosed.
 */
public class OrgViewMainTainFormPlugin extends AbstractFormPlugin {

    /**
     * The same key names the page-cache flag and the entry of the data returned to the parent
     * form.
     */
    private static final String KEY_CHANGED = "ischanged";

    @Override
    public void registerListener(EventObject e) {
        // click does not check which control fired, so it relies on btnadd being the only click
        // listener registered here.
        addClickListeners("btnadd");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs before any tree is filled, so an override can prepare the page before the schemas
        // are queried.
        beforeViewSchemaCreateNewData(e);
        TreeView schemaTree = getControl("schematree");
        List<Object> treeTypeIds = new ArrayList<>();
        // Schemas are found in two steps: first the ids of the tree types passing
        // getTreeTypeFilter, then the schemas whose treetypeid is among them, ordered by number.
        for (DynamicObject bizObj : QueryServiceHelper.query("bos_org_biz", "id", new QFilter[] {getTreeTypeFilter()})) {
            treeTypeIds.add(bizObj.get("id"));
        }
        for (DynamicObject viewObj : QueryServiceHelper.query("bos_org_viewschema", "id,name",
                new QFilter[] {new QFilter("treetypeid", "in", treeTypeIds)}, "number")) {
            // Each schema gets an empty parent id, so the schema tree is a flat list.
            schemaTree.addNode(new TreeNode("", viewObj.getString("id"), viewObj.getString("name")));
        }
        // No node is focused yet when the page opens, so this is the first schema; with none at
        // all it is "0" and the right tree is built for view 0.
        getPageCache().put("schemaId", getSchemaId(schemaTree));
        TreeView leftTree = getControl("lefttree");
        List<TreeNode> leftRoots = buildTree(leftTree, Long.parseLong(getLeftTreeViewSchemaId()),
                getView().getFormShowParameter().getCustomParam("sourceTreeViewRange"));
        // Boolean.TRUE.equals treats an absent parameter as false.
        if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("checkFirstNode")) && !leftRoots.isEmpty()) {
            leftTree.focusNode(leftRoots.get(0));
        }
        buildTree(getControl("righttree"), Long.parseLong(getPageCache().get("schemaId")), null);
    }

    protected void beforeViewSchemaCreateNewData(EventObject e) {
    }

    /** The tree types whose schemas are maintained: those of the business category. */
    public QFilter getTreeTypeFilter() {
        return new QFilter("category", "=", "1");
    }

    /** The maintained schema: the schema tree's focused node, else its first. */
    public String getSchemaId(TreeView schemaTree) {
        if (schemaTree.getFocusNode() != null) {
            return schemaTree.getFocusNode().getId();
        }
        return schemaTree.getNodes().isEmpty() ? "0" : schemaTree.getNodes().get(0).getId();
    }

    /**
     * The result is parsed with Long.parseLong, so an override must return digits.
     */
    protected String getLeftTreeViewSchemaId() {
        return Long.toString(1L);
    }

    /** Shows the orgs of the view (of the range, when one is given) as a tree; returns its roots. */
    @SuppressWarnings("unchecked")
    private List<TreeNode> buildTree(TreeView tree, long viewId, Object range) {
        // Clearing first lets click rebuild the right tree without duplicating nodes.
        tree.deleteAllNodes();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("view", "=", viewId));
        if (range != null) {
            // The range must be a list of org ids; the cast is unchecked.
            filters.add(new QFilter("org", "in", (List<Long>) range));
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent,org.number number,org.name name",
                filters.toArray(new QFilter[0]), "longnumber")) {
            nodes.put(row.getString("org"), new TreeNode(row.getString("parent"), row.getString("org"),
                    OrgUnitServiceHelper.formatOrgTreeNodeName(row.getString("number"), row.getString("name"))));
            parents.put(row.getString("org"), row.getString("parent"));
        }
        List<TreeNode> roots = new ArrayList<>();
        for (Map.Entry<String, TreeNode> entry : nodes.entrySet()) {
            // A node whose parent row was not loaded becomes a root: with a range holding org B
            // but not its parent A, B is shown at the top.
            TreeNode parent = nodes.get(parents.get(entry.getKey()));
            if (parent == null) {
                roots.add(entry.getValue());
                // Only roots go into the tree directly; children reach it through their parent
                // node.
                tree.addNode(entry.getValue());
            } else {
                parent.addChild(entry.getValue());
            }
        }
        return roots;
    }

    @Override
    public void click(EventObject evt) {
        // The left focus is the org to add; the right focus is its parent in the maintained
        // schema.
        TreeNode orgNode = ((TreeView) getControl("lefttree")).getFocusNode();
        TreeNode parentNode = ((TreeView) getControl("righttree")).getFocusNode();
        if (orgNode == null || parentNode == null) {
            getView().showTipNotification(ResManager.getKDString("OrgViewMainTainFormPlugin_0", "bos-org-formplugin"));
            return;
        }
        long schemaId = Long.parseLong(getPageCache().get("schemaId"));
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(orgNode.getId()), "bos_org");
        // Adding the org means a new structure row on the org itself, naming the maintained view
        // and the parent org within it.
        DynamicObject structureObj = orgObj.getDynamicObjectCollection("structure").addNew();
        structureObj.set("view", BusinessDataServiceHelper.loadSingle(schemaId, "bos_org_viewschema"));
        structureObj.set("viewparent", BusinessDataServiceHelper.loadSingle(Long.parseLong(parentNode.getId()), "bos_org"));
        // Saving through the save operation runs its validations; each error or validation message
        // is shown, and nothing is flagged or rebuilt.
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[] {orgObj}, OperateOption.create());
        if (!result.isSuccess()) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                getView().showErrorNotification(info.getMessage());
            }
            return;
        }
        // The flag is set only after a successful save, so closing without a change returns
        // nothing.
        getPageCache().put(KEY_CHANGED, Boolean.TRUE.toString());
        // Only the right tree is rebuilt; the left tree and its focus stay as they were.
        buildTree(getControl("righttree"), schemaId, null);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (getPageCache().get(KEY_CHANGED) != null) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put(KEY_CHANGED, Boolean.TRUE);
            // The parent also gets this form's id, so it can tell which form reported the change.
            returnData.put("view", getView().getFormShowParameter().getFormId());
            getView().returnDataToParent(returnData);
        }
    }
}
