/*
 * Tests the organization tree list form "bos_org_unit_treelist" over the bill form "bos_org",
 * driving it through the in-process Host. The fixture in open() saves orgs into views 1 and 15,
 * freezes one of them in view 15 and disables another, then opens the list into the shared view
 * field. Most tests act on that view through tree clicks, toolbar items, model values and the
 * child forms it shows. They then assert on tree node texts, list row numbers, shown forms and
 * messages. The helpers turn nodes and rows into plain string lists so the order can be compared.
 */
package kd.bos.orgview;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class OrgViewTreeListPluginTest {

    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject c;
    private DynamicObject d;
    /**
     * Org "E", frozen only through its view 15 row in open(), so it stays out of the tree unless
     * frozen orgs are asked for.
     */
    private DynamicObject frozen;
    /**
     * Org "F", disabled on its bos_org record itself, so the tree shows it only when
     * "isshowdisabled" is on.
     */
    private DynamicObject disabled;
    /**
     * List opened at the end of open() after all fixture data is saved; every test except
     * frozenNodesAreMarkedWhenFrozenOrgsAreIncluded works on it.
     */
    private ListView view;

    /** A, D, a frozen org and a disabled org under the root, B under A, C under B, in views 1 and 15. */
    @BeforeEach
    void open() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        d = newOrg("D", ROOT_ORG_ID, 1L, 15L);
        frozen = newOrg("E", ROOT_ORG_ID, 1L, 15L);
        disabled = newOrg("F", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a, d, frozen, disabled).isSuccess());
        // B needs A's primary key as its parent, so it is built from a.getPkValue() and saved in
        // its own call after A; C follows B the same way.
        b = newOrg("B", (Long) a.getPkValue(), 1L, 15L);
        assertTrue(save(b).isSuccess());
        c = newOrg("C", (Long) b.getPkValue(), 1L, 15L);
        assertTrue(save(c).isSuccess());
        // Only E's row for view 15 gets isfreeze, so E counts as frozen in that view alone.
        DynamicObject frozenRow = row(frozen.getPkValue(), 15L);
        frozenRow.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {frozenRow});
        // F is reloaded from bos_org and saved with enable false, disabling the org record rather
        // than one view row.
        DynamicObject storedF = BusinessDataServiceHelper.loadSingle(disabled.getPkValue(), "bos_org");
        storedF.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {storedF});
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_org_unit_treelist");
        parameter.setBillFormId("bos_org");
        view = (ListView) Host.open(parameter);
    }


    /**
     * Tree node ids are strings, so a primary key is turned into its String form before comparing
     * with getId() or looking up a node.
     */
    private static String id(DynamicObject org) {
        return String.valueOf(org.getPkValue());
    }

    /**
     * Texts of the direct children in tree order, such as "A org A", which is number, space, name
     * as the asserts show.
     */
    private List<String> childNumbers(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    /**
     * The "number" field of the current list rows, kept in list order.
     */
    private List<String> rows() {
        return view.getListRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Test
    void theTreeLoadsLazilyAndANodeListsTheOrgsUnderIt() {
        TreeNode root = view.getTreeModel().getRoot();
        assertEquals(String.valueOf(ROOT_ORG_ID), root.getId());
        // The org controller hides the org frozen in view 15; the disabled one waits for "show disabled".
        assertEquals(List.of("A org A", "D org D"), childNumbers(root));
        // Before any expansion A's node has no children, although B is saved under it: children
        // load only when a node is expanded.
        TreeNode nodeA = root.getTreeNode(id(a));
        assertTrue(nodeA.getChildren().isEmpty());

        // Expanding A fills in B only; C, under B, is not loaded.
        view.expandTreeNode(id(a));
        assertEquals(List.of("B org B"), childNumbers(nodeA));

        // With "chkincludechild" off, clicking A lists A and its direct child B; switching it on
        // adds grandchild C without another click, so the value change reloads the rows.
        view.getModel().setValue("chkincludechild", false);
        view.getTreeView().treeNodeClick(String.valueOf(ROOT_ORG_ID), id(a));
        assertEquals(List.of("A", "B"), rows());
        view.getModel().setValue("chkincludechild", true);
        assertEquals(List.of("A", "B", "C"), rows());

        // Showing disabled orgs adds F to the root's children, while frozen E stays hidden.
        view.getModel().setValue("isshowdisabled", true);
        assertEquals(List.of("A org A", "D org D", "F org F"), childNumbers(view.getTreeModel().getRoot()));
    }

    @Test
    void theRowsOfANodeAreTheOrgsItsTreeShowsEachOnce() {
        // ADMX is saved in view 1 only, and it does not appear in the rows below.
        assertTrue(save(newOrg("ADMX", ROOT_ORG_ID, 1L)).isSuccess());
        OrgUnitServiceHelper.setOrgSortSchema("sortcode");

        // An empty parent id with the root id lists the root and every org under it: root first,
        // then A, D and F, then B, then C. Frozen E is absent, while F is present even though the
        // tree leaves it out.
        view.getTreeView().treeNodeClick("", String.valueOf(ROOT_ORG_ID));

        assertEquals(List.of("ROOT", "A", "D", "F", "B", "C"), rows());
    }

    @Test
    void frozenNodesAreMarkedWhenFrozenOrgsAreIncluded() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_org_unit_treelist");
        parameter.setBillFormId("bos_org");
        // With "isIncludeFreeze" set, E joins the root's children and its text gains the
        // OrgTreeBuilder_1 mark; disabled F is still absent.
        parameter.setCustomParam("isIncludeFreeze", true);

        TreeNode root = ((ListView) Host.open(parameter)).getTreeModel().getRoot();

        assertEquals(List.of("A org A", "D org D", "E org EOrgTreeBuilder_1"), childNumbers(root));
    }

    @Test
    void afterTheSortDialogTheChildrenComeInTheSavedOrder() {
        // The sort schema must be "sortcode" before tblsort opens the dialog; without it the list
        // only shows message M00047, as theToolbarItemsOpenTheirForms checks.
        OrgUnitServiceHelper.setOrgSortSchema("sortcode");
        view.getTreeView().treeNodeClick("", String.valueOf(ROOT_ORG_ID));
        view.itemClick("toolbarap", "tblsort");
        FormView sort = view.getShownForms().get(0);
        EntryGrid grid = sort.getControl("entryentity");
        // Selects the last entry row, which is D when the rows follow A then D, and moves it to
        // the top; after OK and re-expansion of the root, D comes before A.
        grid.selectRows(sort.getModel().getEntryRowCount("entryentity") - 1);
        sort.itemClick("advcontoolbarap", "btnsettop");
        sort.click("btnok");

        view.expandTreeNode(String.valueOf(ROOT_ORG_ID));
        assertEquals(List.of("D org D", "A org A"), childNumbers(view.getTreeModel().getRoot()));
    }

    @Test
    void anAdministratorSortsOnlyUnderTheOrgsHeGoverns() {
        OrgUnitServiceHelper.setOrgSortSchema("sortcode");
        // The administrator governs A only, so sorting under the root is refused with notification
        // M00049, while sorting under A opens bos_org_sort.
        PermissionServiceHelper.setAdminChargeOrgs(List.of((Long) a.getPkValue()));
        view.getTreeView().treeNodeClick("", String.valueOf(ROOT_ORG_ID));
        view.itemClick("toolbarap", "tblsort");
        assertEquals(List.of("M00049"), view.getNotifications());

        view.getTreeView().treeNodeClick(String.valueOf(ROOT_ORG_ID), id(a));
        view.itemClick("toolbarap", "tblsort");
        assertEquals("bos_org_sort", view.getShownForms().get(0).getFormShowParameter().getFormId());
    }

    @Test
    void searchAndListRowClicksMoveTheFocus() {
        // Searching "C" focuses C's node and opens B, its parent, so the match is visible.
        view.searchTree("C");
        assertEquals(id(c), view.getTreeView().getFocusNode().getId());
        assertTrue(view.getTreeModel().getRoot().getTreeNode(id(b)).getIsOpened());

        view.searchTree("org");
        String first = view.getTreeView().getFocusNode().getId();
        // Repeating the same search that matches many orgs moves the focus to another match
        // instead of staying on the first.
        view.searchTree("org");
        assertFalse(first.equals(view.getTreeView().getFocusNode().getId()));

        // A list row click moves the tree focus to that org's node.
        view.clickListRow(d.getPkValue());
        assertEquals(id(d), view.getTreeView().getFocusNode().getId());
        view.searchTree("nothing");
        // A search with no match gives a notification holding the key with the search text in
        // brackets.
        assertEquals(List.of("OrgTreeUtils_1[nothing]"), view.getNotifications());
    }

    @Test
    void aNewOrgFromTheEditFormJoinsTheTree() {
        view.getTreeView().treeNodeClick(String.valueOf(ROOT_ORG_ID), id(a));
        // A new bill is opened while A is the selected node, and the edit form receives A's id as
        // its "parent" parameter.
        view.showBill(null);
        FormView edit = view.getShownForms().get(0);
        assertEquals(id(a), edit.getFormShowParameter().getCustomParam("parent"));
        edit.getModel().setValue("number", "G");
        edit.getModel().setValue("name", "org G");
        int structureRow = edit.getModel().createNewEntryRow("structure");
        // The new org G gets a structure row in view 15 with A as its parent in that view.
        edit.getModel().setValue("view", 15L, structureRow);
        edit.getModel().setValue("viewparent", a.getPkValue(), structureRow);
        edit.itemClick("tbmain", "bar_save");

        // The tree updates once the edit form closes: the focus lands on G's new node under A.
        edit.close();

        TreeNode added = view.getTreeView().getFocusNode();
        assertEquals("G org G", added.getText());
        assertEquals(id(a), added.getParentid());
    }

    @Test
    void theToolbarItemsOpenTheirForms() {
        view.itemClick("toolbarap", "tblorgchange");
        view.itemClick("toolbarap", "bar_orgunit");
        view.itemClick("toolbarap", "tblmaintain");
        assertEquals(List.of("bos_org_changerecord", "bos_org_viewschema_ou", "bos_org_viewschema_biz"),
                view.getShownForms().stream().map(form -> {
                    Object parameter = form.getFormShowParameter();
                    return parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                            : form.getFormShowParameter().getFormId();
                }).collect(Collectors.toList()));

        view.itemClick("toolbarap", "tblsort");
        assertEquals(List.of("M00047"), view.getMessages());
        OrgUnitServiceHelper.setOrgSortSchema("sortcode");
        view.getTreeView().treeNodeClick(String.valueOf(ROOT_ORG_ID), id(a));
        view.itemClick("toolbarap", "tblsort");
        // The three forms opened above stay in getShownForms(), so the sort dialog is the fourth
        // one, at index 3.
        FormView sort = view.getShownForms().get(3);
        assertEquals("bos_org_sort", sort.getFormShowParameter().getFormId());
        assertEquals(id(a), sort.getFormShowParameter().getCustomParam("parent"));
    }

    @Test
    void aHealthCheckAfterItsConfirmationOpensTheDialogOnErrors() {
        // A is marked as a leaf in its view 15 row although B sits under it, and the health check
        // reports exactly one result row.
        DynamicObject leafRow = row(a.getPkValue(), 15L);
        leafRow.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[] {leafRow});

        view.itemClick("toolbarap", "tblhealthcheck");
        // The check runs only after its confirmation is answered Yes; only then is the dialog
        // shown.
        view.answerConfirm(MessageBoxResult.Yes);

        FormView dialog = view.getShownForms().get(0);
        assertEquals("bos_org_healthcheck", dialog.getFormShowParameter().getFormId());
        assertEquals(1, dialog.getModel().getEntryRowCount("resultentryentity"));
    }

    @Test
    void disablingAnOrgTakesItsNodeOut() {
        view.selectRows(d.getPkValue());

        view.itemClick("toolbarap", "tbldisable");

        // Disabling D both clears enable on its stored record and removes its node from the loaded
        // tree.
        assertFalse(BusinessDataServiceHelper.loadSingle(d.getPkValue(), "bos_org").getBoolean("enable"));
        assertNull(view.getTreeModel().getRoot().getTreeNode(id(d)));
    }

    @Test
    void exportPutsViewFifteenFirstAndLeavesOutTheAdminView() {
        DynamicObject[] exported = view.export();

        DynamicObject exportedA = java.util.Arrays.stream(exported).filter(org -> org.getPkValue().equals(a.getPkValue())).findFirst().get();
        // A was created in views 1 and 15, yet its exported structure holds only the view 15
        // entry.
        assertEquals(List.of(15L), exportedA.getDynamicObjectCollection("structure").stream()
                .map(structure -> structure.getDynamicObject("view").getPkValue()).collect(Collectors.toList()));
        assertNotNull(exported);
    }
}
