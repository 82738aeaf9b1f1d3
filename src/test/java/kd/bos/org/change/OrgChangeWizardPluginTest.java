/*
 * Drives the bos_org_changewizard form through its guide tabs with the prev and next buttons. Next
 * on the save step confirm tab waits for a Yes answer. That answer saves the change record,
 * switches the form to view status and shows the result tab. A last next and Yes closes the form.
 */
package kd.bos.org.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OrgChangeWizardPluginTest {

    @Test
    void theWizardStepsThroughItsTabsSavingOnTheSaveStep() {
        Host.start();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_org_changewizard");
        FormView view = Host.open(parameter);
        Tab tab = view.getControl("guidecontent");

        // Prev on the first step only gives notification 2 and stays put.
        view.click("btnprev");
        assertEquals(List.of("OrgChangeWizardPlugin_2"), view.getNotifications());
        view.click("btnnext");
        assertEquals("savestepconfirm", tab.getCurrentTab());
        // Next here only asks for confirmation, so the tab stays until the Yes answer below.
        view.click("btnnext");
        assertEquals("savestepconfirm", tab.getCurrentTab());
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals("stepresult", tab.getCurrentTab());
        assertNotNull(BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(), "bos_org_changerecord"));
        // Next on the result tab asks again, and Yes closes the wizard.
        view.click("btnnext");
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }
}
