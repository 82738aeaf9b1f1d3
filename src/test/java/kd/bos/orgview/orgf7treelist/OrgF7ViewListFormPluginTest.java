/*
 * Tests the lookup list "bos_org_f7" over "bos_org". Each test opens its own view through open(),
 * which sets the org function id, the initial root and extra key/value custom parameters. The
 * fixture saves A and X under the root in views 1 and 15, and B under A. The tests cover the
 * function combo and what a change to it reloads, leaving out the administration function, listing
 * frozen orgs only, and limiting rows to an initial root.
 */
package kd.bos.orgview.orgf7treelist;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgF7ViewListFormPluginTest {

    private DynamicObject a;
    private DynamicObject x;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        x = newOrg("X", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a, x).isSuccess());
        assertTrue(save(newOrg("B", (Long) a.getPkValue(), 1L, 15L)).isSuccess());
    }

    /**
     * The extra parameters come in pairs, each a String key followed by its value, read two at a
     * time.
     */
    private static ListView open(String orgFuncId, Object initRootOrgId, Object... customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_org_f7");
        parameter.setBillFormId("bos_org");
        parameter.setLookUp(true);
        parameter.setCustomParam("orgFuncId", orgFuncId);
        parameter.setCustomParam("initRootOrgId", initRootOrgId);
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return (ListView) Host.open(parameter);
    }

    private static List<String> numbers(ListView view) {
        // Numbers are sorted, so the asserts do not depend on the order the list returns rows in.
        return view.getListRows().stream().map(row -> row.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void theFunctionComboIsFilledAndAChangeReloadsViewTitleAndTree() {
        // Opening with function "01" fills the combo with 01, 15 and 17, selects "01" and titles
        // the form "Administration".
        ListView view = open("01", null);
        ComboEdit combo = view.getControl("cmborgtypelst");
        assertEquals(List.of("01", "15", "17"), combo.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList()));
        assertEquals("01", view.getModel().getValue("cmborgtypelst"));
        assertEquals("Administration", view.getTitle().getLocaleValue());

        // Switching to "17" stores it in the page cache under "orgViewSchemeNumber", retitles the
        // form "Corporation" and rebuilds the tree. The tree keeps the root but has no children,
        // since no fixture org was saved with 17.
        view.getModel().setValue("cmborgtypelst", "17");

        assertEquals("17", view.getPageCache().get("orgViewSchemeNumber"));
        assertEquals("Corporation", view.getTitle().getLocaleValue());
        assertEquals(String.valueOf(ROOT_ORG_ID), view.getTreeModel().getRoot().getId());
        assertTrue(view.getTreeModel().getRoot().getChildren().isEmpty());

        // U is saved in view 15 only; switching to "15" reloads the tree with A, U and X under the
        // root, while B stays under A.
        assertTrue(save(newOrg("U", ROOT_ORG_ID, 15L)).isSuccess());
        view.getModel().setValue("cmborgtypelst", "15");
        assertEquals(List.of("A org A", "U org U", "X org X"),
                view.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
    }

    @Test
    void theAdministrationFunctionCanBeLeftOut() {
        // "showAdminOrgViewType" given as the string "false" leaves "01" out of the combo.
        ComboEdit combo = open("15", null, "showAdminOrgViewType", "false").getControl("cmborgtypelst");
        assertEquals(List.of("15", "17"), combo.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList()));
    }

    @Test
    void onlyFrozenOrgsAreListedWhenAsked() {
        // X is frozen in its view 15 row, so asking for frozen orgs only lists just X.
        DynamicObject frozenRow = row(x.getPkValue(), 15L);
        frozenRow.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {frozenRow});

        assertEquals(List.of("X"), numbers(open("15", null, "isOnlyShowDisabledOrg", true)));
    }

    @Test
    void anInitialRootLimitsTheRowsUnlessAllOrgsAreShown() {
        // With A as the initial root only A and B are listed; "showallorg" widens the rows to ROOT
        // and X as well.
        ListView view = open("15", a.getPkValue());

        assertEquals(List.of("A", "B"), numbers(view));
        view.getModel().setValue("showallorg", true);
        assertEquals(List.of("A", "B", "ROOT", "X"), numbers(view));
    }
}
