package kd.bos.orgview.orgf7treelist;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class OrgF7ViewListFormPluginTest {

    private DynamicObject a;

    @BeforeEach
    void start() {
        Host.start();
        a = newOrg("A", ROOT_ORG_ID, 1L, 15L);
        DynamicObject other = newOrg("X", ROOT_ORG_ID, 1L, 15L);
        assertTrue(save(a, other).isSuccess());
        assertTrue(save(newOrg("B", (Long) a.getPkValue(), 1L, 15L)).isSuccess());
    }

    private static ListView open(String orgFuncId, Object initRootOrgId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_org_f7");
        parameter.setBillFormId("bos_org");
        parameter.setLookUp(true);
        parameter.setCustomParam("orgFuncId", orgFuncId);
        parameter.setCustomParam("initRootOrgId", initRootOrgId);
        return (ListView) Host.open(parameter);
    }

    private static List<String> numbers(ListView view) {
        return view.getListRows().stream().map(row -> row.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    void theFunctionComboIsFilledAndAChangeReloadsViewTitleAndTree() {
        ListView view = open("01", null);
        ComboEdit combo = view.getControl("cmborgtypelst");
        assertEquals(List.of("01", "15", "17"), combo.getComboItems().stream().map(item -> item.getValue()).collect(Collectors.toList()));
        assertEquals("01", view.getModel().getValue("cmborgtypelst"));
        assertEquals("Administration", view.getTitle().getLocaleValue());

        view.getModel().setValue("cmborgtypelst", "17");

        assertEquals("17", view.getPageCache().get("orgViewSchemeNumber"));
        assertEquals("Corporation", view.getTitle().getLocaleValue());
        assertEquals(String.valueOf(ROOT_ORG_ID), view.getTreeModel().getRoot().getId());
        assertTrue(view.getTreeModel().getRoot().getChildren().isEmpty());
    }

    @Test
    void anInitialRootLimitsTheRowsUnlessAllOrgsAreShown() {
        ListView view = open("15", a.getPkValue());

        assertEquals(List.of("A", "B"), numbers(view));
        view.getModel().setValue("showallorg", true);
        assertEquals(List.of("A", "B", "ROOT", "X"), numbers(view));
    }
}
