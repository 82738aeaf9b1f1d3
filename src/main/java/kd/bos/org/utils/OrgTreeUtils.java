/*
 * The lazily loaded org tree of the org lists: its root and first level, nodes by id, searches
 * that load the path to the found org, and the page-cache state those keep (the last search text
 * and match, the last list row clicked, the org to focus once the tree is open).
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgTreeUtils {

    private static final String SEARCH_CACHE = "orgTreeSearch";
    private static final String LIST_ROW_CLICK_CACHE = "orgTreeListRowClick";

    public static TreeNode getNode(TreeNode root, Object nodeId) {
        return root == null || nodeId == null ? null : root.getTreeNode(nodeId.toString());
    }

    public static TreeNode getNode(Object nodeId, ITreeModel treeModel) {
        return getNode(treeModel.getRoot(), nodeId);
    }

    /**
     * Sets the tree's root: the org of the param, the one root of the view, or a node "0" over the
     * view's several roots; its first level is loaded and shown open.
     */
    public static TreeNode initOrgRoot(OrgTreeParam param, TreeView treeView, ITreeModel treeModel) {
        TreeNode root = null;
        if (param.getId() != 0L) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "org,org.number number,org.name name,longnumber,isleaf",
                    new QFilter[] {viewFilter(param), new QFilter("org", "=", param.getId())});
            if (row != null) {
                root = new TreeNode("", row.getString("org"), OrgUnitServiceHelper.formatOrgTreeNodeName(row.getString("number"),
                        row.getString("name")), true);
                root.setLongNumber(row.getString("longnumber"));
            }
        }
        if (root == null) {
            long id = param.getId();
            param.setId(0L);
            List<TreeNode> roots = OrgUnitServiceHelper.getTreeChildren(param);
            param.setId(id);
            if (roots.size() == 1) {
                root = roots.get(0);
                root.setChildren(new ArrayList<>());
            } else {
                root = new TreeNode("", "0", ResManager.getKDString("OrgTreeUtils_0", "bos-org-formplugin"), true);
                root.setChildren(roots);
            }
        }
        if (!"0".equals(root.getId())) {
            long id = param.getId();
            param.setId(Long.parseLong(root.getId()));
            root.setChildren(OrgUnitServiceHelper.getTreeChildren(param));
            param.setId(id);
        }
        root.setIsOpened(true);
        treeModel.setRoot(root);
        treeModel.setCurrentNodeId(root.getId());
        treeView.addNode(root);
        return root;
    }

    private static QFilter viewFilter(OrgTreeParam param) {
        return param.getOrgViewNumber() == null ? new QFilter("view", "=", param.getOrgViewId())
                : new QFilter("view.number", "=", param.getOrgViewNumber());
    }

    /** Whether the org is the one root of the view's tree. */
    public static boolean isSingleRoot(long schemaId, long orgId) {
        DynamicObjectCollection roots = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view", "=", schemaId), new QFilter("parent", "=", 0L)});
        return roots.size() == 1 && roots.get(0).getLong("org") == orgId;
    }

    /** A node whose only child is loaded opens that child too. */
    public static void expandSingleRoot(String nodeId, TreeView treeView, List<TreeNode> children) {
        if (children != null && children.size() == 1) {
            children.get(0).setIsOpened(true);
            treeView.updateNode(children.get(0));
        }
    }

    /** Focuses the org the list was opened on (page cache initOrgId), once. */
    public static void focusInitOrgTreeNode(ListView view, String orgViewNumber) {
        String initOrgId = view.getPageCache().get("initOrgId");
        if (StringUtils.isBlank(initOrgId)) {
            return;
        }
        view.getPageCache().remove("initOrgId");
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(initOrgId, view, orgViewNumber);
        searchParam.setSearchById(true);
        searchFromLazyOrgTree(searchParam);
    }

    public static void removeSearchTreeNodeCache(IPageCache pageCache, String suffix) {
        pageCache.remove(SEARCH_CACHE + suffix);
    }

    public static void removeListRowClickCache(IPageCache pageCache) {
        pageCache.remove(LIST_ROW_CLICK_CACHE);
    }

    /** Whether a list row click moves the tree focus: not when the same row is clicked again. */
    public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent event, IPageCache pageCache) {
        String pk = String.valueOf(event.getCurrentListSelectedRow().getPrimaryKeyValue());
        if (pk.equals(pageCache.get(LIST_ROW_CLICK_CACHE))) {
            return false;
        }
        pageCache.put(LIST_ROW_CLICK_CACHE, pk);
        return true;
    }

    /** Opens the nodes above the org's node. */
    public static void expandParentNode(TreeView treeView, ITreeModel treeModel, String orgId, List<String> loopController) {
        TreeNode node = getNode(orgId, treeModel);
        while (node != null && !loopController.contains(node.getParentid())) {
            loopController.add(node.getParentid());
            node = getNode(node.getParentid(), treeModel);
            if (node != null) {
                node.setIsOpened(true);
                treeView.updateNode(node);
            }
        }
    }

    /**
     * Finds an org of the view by id, or by a text in its number or name (a repeated text finds the
     * next match), loads the tree down to it, focuses it and, if asked, clicks it.
     */
    public static void searchFromLazyOrgTree(OrgTreeSearchParam param) {
        ListView view = param.getView();
        IPageCache pageCache = view.getPageCache();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("view.number", "=", param.getOrgViewNumber()));
        if (param.isSearchById()) {
            filters.add(new QFilter("org", "=", Long.parseLong(param.getSearchText())));
        } else {
            filters.add(new QFilter("org.number", "like", "%" + param.getSearchText() + "%")
                    .or(new QFilter("org.name", "like", "%" + param.getSearchText() + "%")));
        }
        if (!param.getOrgFilterList().isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds(param.getOrgFilterList())));
        }
        DynamicObjectCollection found = QueryServiceHelper.query("bos_org_structure", "org,longnumber", filters.toArray(new QFilter[0]),
                "longnumber");
        if (found.isEmpty()) {
            view.showTipNotification(ResManager.getKDString("OrgTreeUtils_1", "bos-org-formplugin", param.getSearchText()));
            return;
        }
        int index = 0;
        String lastIndex = pageCache.get(SEARCH_CACHE + "_searchIndex");
        if (!param.isSearchById() && lastIndex != null && param.getSearchText().equals(pageCache.get(SEARCH_CACHE + "_oldSearchText"))) {
            index = (Integer.parseInt(lastIndex) + 1) % found.size();
        }
        pageCache.put(SEARCH_CACHE + "_oldSearchText", param.getSearchText());
        pageCache.put(SEARCH_CACHE + "_searchIndex", String.valueOf(index));
        TreeNode node = loadPath(view, param.getOrgViewNumber(), found.get(index).getString("org"));
        if (node == null) {
            view.showTipNotification(ResManager.getKDString("OrgTreeUtils_1", "bos-org-formplugin", param.getSearchText()));
            return;
        }
        TreeView treeView = view.getTreeView();
        treeView.focusNode(node);
        pageCache.put("orgTreeTriggerBySearch", "true");
        if (param.isClickNode()) {
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    private static Set<Object> orgIds(List<QFilter> orgFilters) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", orgFilters.toArray(new QFilter[0]))) {
            ids.add(org.get("id"));
        }
        return ids;
    }

    /** Loads the children along the path from the tree's root down to the org; its node or null. */
    private static TreeNode loadPath(ListView view, String orgViewNumber, String orgId) {
        List<String> path = new ArrayList<>();
        String current = orgId;
        while (current != null && getNode(current, view.getTreeModel()) == null && !path.contains(current)) {
            path.add(0, current);
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent",
                    new QFilter[] {new QFilter("view.number", "=", orgViewNumber), new QFilter("org", "=", Long.parseLong(current))});
            current = row == null || row.getLong("parent") == 0L ? null : row.getString("parent");
        }
        for (String id : path) {
            TreeNode parent = getNode(current, view.getTreeModel());
            if (parent == null) {
                return getNode(orgId, view.getTreeModel());
            }
            view.queryTreeNodeChildren(parent.getParentid(), parent.getId());
            parent.setIsOpened(true);
            current = id;
        }
        return getNode(orgId, view.getTreeModel());
    }

    /** Rebuilds the tree from the param's root (the "show all orgs" box) and clicks its root. */
    public static void fireClickShowAllOrgCheckBox(ListView view, OrgTreeParam param) {
        TreeView treeView = view.getTreeView();
        treeView.deleteAllNodes();
        TreeNode root = initOrgRoot(param, treeView, view.getTreeModel());
        treeView.treeNodeClick(root.getParentid(), root.getId());
    }
}
