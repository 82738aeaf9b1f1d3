/*
 * Opens the config form after a setup that stores tenant-1 and checks that row 0 of mcvalue shows
 * it and that the two entry grids hold 3 and 8 rows. It then checks that the edit button in tabap
 * shows cts_yzjparameter and also closes the config form.
 */
package kd.bos.org.yunzhijia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;

class YzjConfigFormPluginTest {

    @Test
    void theFormListsTheSettingsAndTheEditKeyOpensTheParameterPage() {
        YzjSyncTaskActionTest.config(true).setTenantId("tenant-1");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_yzj_config");
        FormView form = Host.open(parameter);
        assertEquals("tenant-1", form.getModel().getValue("mcvalue", 0));
        assertEquals(3, form.getModel().getEntryRowCount("mcentryentity"));
        assertEquals(8, form.getModel().getEntryRowCount("sysentryentity"));
        form.itemClick("tabap", "btn_config_edit");
        assertEquals("cts_yzjparameter", form.getShownForms().get(0).getFormShowParameter().getFormId());
        assertTrue(form.isClosed());
    }
}
