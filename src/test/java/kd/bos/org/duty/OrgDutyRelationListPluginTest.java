/*
 * Tests the org-duty relation list, whose left tree shows enabled duty groups and, under each
 * group node, that group's enabled duties. Setup stores duty data through make, saves orgs A, B
 * and Z in views 1 and 15 and U in view 15 only, freezes Z's view-1 row and links A to Leader.
 * Clicking a tree node filters the list. The new button needs a duty node and opens an org picker
 * whose returned rows become relations of that duty. Further cases cover a limited administrator
 * and a record whose org is frozen in view 1.
 */
package kd.bos.org.duty;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class OrgDutyRelationListPluginTest {
    private DynamicObject group;
    private DynamicObject leader;
    private DynamicObject member;
    private DynamicObject a;
    private DynamicObject b;
    private DynamicObject relation;
    private ListView view;

    /**
     * Builds and saves any entity from alternating field names and values, so values needs an even
     * length with a String at every even index; "name", "G", "enable", false sets two fields. The
     * save goes through SaveServiceHelper, not the save operation.
     */
    static DynamicObject make(String entity, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * Group G with duties Leader and Member (and a disabled one), a disabled group, orgs A and B, Z
     * frozen in the admin view and U outside it.
     */
    @BeforeEach
    void open() {
        Host.start();
        group = make("bos_org_dutygroup", "name", "G");
        make("bos_org_dutygroup", "name", "Off", "enable", false);
        leader = make("bos_org_duty", "name", "Leader", "group", group);
        member = make("bos_org_duty", "name", "Member", "group", group);
        make("bos_org_duty", "name", "Old", "group", group, "enable", false);
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        b = newOrg("B", ROOT_ORG_ID, 1L, 15L);
        DynamicObject frozen = newOrg("Z", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a, b, frozen, newOrg("U", ROOT_ORG_ID, 15L)).isSuccess());
        // The org's view-1 structure row is frozen, so Z stays unfrozen in view 15.
        DynamicObject frozenRow = row(frozen.getPkValue(), 1L);
        frozenRow.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {frozenRow});
        relation = make("bos_org_dutyrelation", "org", a, "orgduty", leader);
        openList();
    }

    private void openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_dutyrelation");
        view = (ListView) Host.open(parameter);
    }

    private List<String> texts(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    private List<String> rows() {
        return view.getListRows().stream().map(row -> row.getString("org.number") + ":" + row.getString("orgduty.name"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void theTreeShowsEnabledGroupsAndDutiesAndANodeFiltersTheList() {
        TreeNode root = view.getTreeModel().getRoot();
        view.expandTreeNode(root.getId());
        assertEquals(List.of("G"), texts(root));
        // Group node ids are the group id prefixed with "group_", while duty nodes use the bare
        // duty id.
        String groupId = "group_" + group.getPkValue();
        view.expandTreeNode(groupId);
        assertEquals(List.of("Leader", "Member"), texts(root.getTreeNode(groupId)));
        view.getTreeView().treeNodeClick(root.getId(), groupId);
        // A group node lists the relations of all its duties, while the Member node lists none
        // because only Leader has one.
        assertEquals(List.of("A:Leader"), rows());
        view.getTreeView().treeNodeClick(groupId, String.valueOf(member.getPkValue()));
        assertEquals(List.of(), rows());
    }

    @Test
    void newNeedsADutyAndSavesTheOrgsPickedOutsideTheGroup() {
        TreeNode root = view.getTreeModel().getRoot();
        view.expandTreeNode(root.getId());
        String groupId = "group_" + group.getPkValue();
        view.getTreeView().treeNodeClick(root.getId(), groupId);
        view.itemClick("toolbarap", "tblnew");
        // A group node is not a duty, so new only notifies and opens nothing.
        assertEquals(1, view.getNotifications().size());
        assertTrue(view.getShownForms().isEmpty());
        view.expandTreeNode(groupId);
        view.getTreeView().treeNodeClick(groupId, String.valueOf(member.getPkValue()));
        view.itemClick("toolbarap", "tblnew");
        ListView picker = (ListView) view.getShownForms().get(0);
        List<String> offered = picker.getListRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
        // A is left out because it already holds a duty in G, Z because it is frozen in view 1,
        // and U because it is not in view 1 at all.
        assertEquals(List.of("ROOT", "B"), offered);
        picker.selectRows(b.getPkValue());
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        // The list is still filtered to Member, so only the new relation shows.
        assertEquals(List.of("B:Member"), rows());
    }

    @Test
    void aLimitedAdministratorIsOfferedTheGovernedOrgsOutsideTheGroup() {
        // The administrator governs only the root, A and B, and the root's new Leader relation
        // takes the root out of the picker as well.
        PermissionServiceHelper.setAdminChargeOrgs(List.of(ROOT_ORG_ID, (Long) a.getPkValue(), (Long) b.getPkValue()));
        make("bos_org_dutyrelation", "org", BusinessDataServiceHelper.loadSingle(ROOT_ORG_ID, "bos_org"), "orgduty", leader);
        // The list is reopened so that it reads the new charge orgs and the new relation.
        openList();
        String groupId = "group_" + group.getPkValue();
        view.expandTreeNode(view.getTreeModel().getRoot().getId());
        view.expandTreeNode(groupId);
        view.getTreeView().treeNodeClick(groupId, String.valueOf(member.getPkValue()));
        view.itemClick("toolbarap", "tblnew");
        view.itemClick("toolbarap", "tblnew");

        // Each click opens a picker, and the second one, at index 1, is checked; it leaves only B.
        ListView picker = (ListView) view.getShownForms().get(1);
        assertEquals(List.of("B"), picker.getListRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void aRecordOfAnOrgFrozenInTheAdminViewDoesNotOpen() {
        view.showBill(relation.getPkValue());
        assertEquals(1, view.getShownForms().size());
        DynamicObject frozen = row(a.getPkValue(), 1L);
        frozen.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {frozen});
        view.showBill(relation.getPkValue());
        // After A's view-1 row is frozen, the second showBill opens no further form and notifies
        // once.
        assertEquals(1, view.getShownForms().size());
        assertEquals(1, view.getNotifications().size());
    }
}
