/*
 * Tests the multi-org switch form bos_enablemultorg in a started host. Saving with the
 * enablemultorg checkbox ticked is refused by a licence notification, no message box appears and
 * the org manage mode reads back as 1. Saving without ticking it yields the plugin's own
 * notification instead.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

class EnableMultiOrgEditPluginTest {

    private FormView view;

    @BeforeEach
    void open() {
        Host.start();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_enablemultorg");
        view = Host.open(parameter);
    }

    @Test
    void theLicenceRefusesTheSwitch() {
        // The checkbox must be editable before the test, or setting it would not exercise the save
        // path.
        assertTrue(view.getEnable("enablemultorg"));
        view.getModel().setValue("enablemultorg", true);

        view.itemClick("toolbarap", "btsave");

        // The notification text is compared as the resource key with its argument, exactly as the
        // host records it.
        assertEquals(List.of("LicenseServiceHelper_0[PRO_MAS]"), view.getNotifications());
        assertTrue(view.getMessages().isEmpty());
        assertEquals(1, OrgUnitServiceHelper.getOrgmanageMode());
    }

    @Test
    void theSwitchNeedsItsCheckbox() {
        view.itemClick("toolbarap", "btsave");

        assertEquals(List.of("EnableMultiOrgEditPlugin_3"), view.getNotifications());
    }
}
