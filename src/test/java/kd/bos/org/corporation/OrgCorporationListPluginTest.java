/*
 * Tests the corporation list opened over the org bill, driven through a hosted list view. Setup
 * saves U in views 1 and 15 and C in view 1 only, then opens the list. The cases cover the lookup
 * picker, opening a row, and the toolbar button that launches the corporation-unit form with the
 * orgs that qualify or refuses a selected org that does not.
 */
package kd.bos.org.corporation;

import static kd.bos.org.OrgTestData.ROOT_ORG_ID;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrgCorporationListPluginTest {

    private ListView view;
    private DynamicObject unit;
    private DynamicObject admin;

    @BeforeEach
    void open() {
        Host.start();
        unit = newOrg("U", ROOT_ORG_ID, 1L, 15L);
        admin = newOrg("C", ROOT_ORG_ID, 1L);
        assertTrue(save(unit, admin).isSuccess());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_org_corporation_list");
        parameter.setBillFormId("bos_org");
        view = (ListView) Host.open(parameter);
    }

    @Test
    void aPickerOfCorporationsOffersTheOrgsOfTheCorporationView() {
        // K is the only org saved in view 17, so the picker lists the root followed by K, and
        // neither U nor C.
        assertTrue(save(newOrg("K", ROOT_ORG_ID, 1L, 17L)).isSuccess());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_corporation");
        parameter.setLookUp(true);

        ListView picker = (ListView) Host.open(parameter);

        assertEquals(List.of("ROOT", "K"), picker.getListRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void rowsOpenTheCorporationFormReadOnly() {
        // The form shown is the corporation form, not the org bill set on the list, and it opens
        // in view status.
        view.showBill(admin.getPkValue());

        BillShowParameter bill = view.getShownForms().get(0).getFormShowParameter();
        assertEquals("bos_org_corporation", bill.getFormId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }

    @Test
    void theCorporationUnitFormTakesTheQualifyingOrgs() {
        view.itemClick("toolbarap", "tblcorporationunit");
        // With nothing selected and no org flagged as a corporation yet, the button only notifies,
        // using the resource key as the text.
        assertEquals(List.of("BosOrgFormplugin_61"), view.getNotifications());

        DynamicObject corporation = BusinessDataServiceHelper.loadSingle(admin.getPkValue(), "bos_org");
        // Flagging C with fiscorporation and saving it directly makes C the one qualifying org,
        // which reaches the unit form as sourceTreeViewRange.
        corporation.set("fiscorporation", true);
        SaveServiceHelper.save(new DynamicObject[] {corporation});
        view.itemClick("toolbarap", "tblcorporationunit");

        FormView unitForm = view.getShownForms().get(0);
        assertEquals("bos_org_corporationunit", unitForm.getFormShowParameter().getFormId());
        assertEquals(List.of(admin.getPkValue()), unitForm.getFormShowParameter().getCustomParam("sourceTreeViewRange"));
    }

    @Test
    void aSelectedBusinessOrgIsRefused() {
        // U is selected although it lacks the corporation flag, so the refusal names U and no form
        // opens.
        view.selectRows(unit.getPkValue());

        view.itemClick("toolbarap", "tblcorporationunit");

        OperationResult shown = view.getOperationResults().get(0);
        assertEquals("BosOrgFormplugin_62[U]", shown.getAllErrorInfo().get(0).getMessage());
        assertTrue(view.getShownForms().isEmpty());
    }
}
