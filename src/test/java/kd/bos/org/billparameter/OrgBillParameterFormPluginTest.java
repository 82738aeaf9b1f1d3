/*
 * Opens the bos_org_billparameter form bound to bos_org and checks that new data gets exactly one
 * full name entry row with its default flags and width. Running afterCreateNewData again must not
 * add a second row.
 */
package kd.bos.org.billparameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.EventObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Host;

class OrgBillParameterFormPluginTest {

    @BeforeEach
    void start() {
        Host.start();
    }

    @Test
    void newParameterGetsOneFullNameRowWithDefaults() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_billparameter");
        // bindformid names the form whose parameters are edited, here bos_org.
        parameter.setCustomParam("bindformid", "bos_org");

        FormView view = Host.open(parameter);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("structure.fullname", row.getString("fieldid"));
        assertEquals("OrgBillParameterFormPlugin_0", row.getString("fieldname"));
        assertFalse(row.getBoolean("iscombolistshow"));
        assertFalse(row.getBoolean("issearch"));
        // compareTo is used because BigDecimal.equals also compares scale, so 255 and 255.00 would
        // differ.
        assertEquals(0, new BigDecimal("255").compareTo(row.getBigDecimal("fieldwidth")));
        // The issearch cell of row 0 is locked as well as unset.
        assertFalse(view.getEnable("issearch#0"));

        // New data that already holds the row gets no second one.
        view.getPlugins().get(0).afterCreateNewData(new EventObject(view));
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
    }
}
