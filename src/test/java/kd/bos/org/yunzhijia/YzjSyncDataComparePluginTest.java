/*
 * Tests the sync comparison form: each test runs a first automatic sync, changes the directory and
 * runs a second task with autoSync off so that it only writes reports. It then looks up one report
 * and opens the form on that report's id. The form fills four grids, cloud-hub, before, after and
 * current, each with a value_<grid> column, and colours the rows that differ. open, value and
 * colours are thin helpers over the form model and the grid control, shared by both tests.
 */
package kd.bos.org.yunzhijia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.org.OrgSyncOperation;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/** The comparison form opened on an org report made by two sync tasks and on a user report of a task. */
class YzjSyncDataComparePluginTest {
    /**
     * Colour key expected in each grid's getRowBackcolors map, mapped to the indexes of the
     * changed rows.
     */
    private static final String CHANGED = "#FFB5B5";

    /**
     * The report is handed over only through the id custom parameter; the form id alone picks the
     * comparison form.
     */
    private static FormView open(long reportId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_yzj_syncdatacompare");
        parameter.setCustomParam("id", reportId);
        return Host.open(parameter);
    }

    /**
     * Every grid keeps its values in a column named value_ plus the grid key, so value(form,
     * "before", 2) reads value_before at row 2.
     */
    private static Object value(FormView form, String grid, int row) {
        return form.getModel().getValue("value_" + grid, row);
    }

    /**
     * Returns the grid's map from colour to the row indexes painted with it; tests compare it
     * whole or look up CHANGED.
     */
    private static Map<String, List<Integer>> colours(FormView form, String grid) {
        return ((EntryGrid) form.getControl(grid)).getRowBackcolors();
    }

    @Test
    void aRenamedDepartmentShowsItsOldAndNewNameAndMarksTheNameRows() {
        YzjSyncTaskAction.start(YzjSyncTaskActionTest.config(true));
        YzjOrgParam rename = new YzjOrgParam();
        rename.setYzjOrgId("d-east");
        rename.setName("East Coast");
        YzjServiceFactory.getOrgService().updateNameById(List.of(rename));
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setAutoSync(false);
        // With autoSync off this task records the rename without applying it; an empty result is
        // what the tests expect of a successful start.
        assertEquals("", YzjSyncTaskAction.start(config));
        // Filtering on both the department id and an edit entry reaches the rename report of
        // d-east.
        DynamicObject report = QueryServiceHelper.queryOne("bos_yzj_syncreport", "id,task", new QFilter[] {new QFilter("yzjdataid", "=", "d-east"),
            new QFilter("entryentity.operation", "=", "edit")});
        // Applying the report is what gives the after grid its values and moves current to the new
        // full name; unapplied, after holds only its tip row, as the user test below shows.
        new OrgSyncOperation(new SyncContextParam(report.getLong("task"), config)).syncByReportId(List.of(report.getLong("id")));

        FormView form = open(report.getLong("id"));
        // rows: id, ERP org id, name, full name, directory id, directory parent id, sort number, enable
        assertEquals(8, form.getModel().getEntryRowCount("cloud-hub"));
        assertEquals("East Coast", value(form, "cloud-hub", 2));
        assertEquals("East", value(form, "before", 2));
        assertEquals("Root organization_Sales_East", value(form, "before", 3));
        assertEquals("East Coast", value(form, "after", 2));
        assertEquals("Root organization_Sales_East Coast", value(form, "current", 3));
        for (String grid : List.of("cloud-hub", "before", "after", "current")) {
            // Only rows 2 and 3, name and full name, carry the CHANGED colour, and the same pair
            // is marked in each of the four grids.
            assertEquals(Map.of(CHANGED, List.of(2, 3)), colours(form, grid));
        }
    }

    @Test
    void aUserWithANewPhoneShowsTheOldAndNewNumberAndMarksThePhoneRow() {
        YzjSyncTaskAction.start(YzjSyncTaskActionTest.config(true));
        // users2 changes Ann's phone from 111 to 112, as the cloud-hub and before values below
        // show.
        YzjSyncTaskActionTest.directory("users2");
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setAutoSync(false);
        assertEquals("", YzjSyncTaskAction.start(config));
        // The status 0 filter picks u-ann's user report, which this test never applies.
        DynamicObject report = QueryServiceHelper.queryOne("bos_yzj_syncreport", "id", new QFilter[] {new QFilter("yzjdataid", "=", "u-ann"),
            new QFilter("datatype", "=", "user"), new QFilter("status", "=", "0")});

        FormView form = open(report.getLong("id"));
        // rows 0-14: id, ERP user id, name, openId, UID, number, phone, ...; then the superior and job blocks
        assertEquals("112", value(form, "cloud-hub", 6));
        assertEquals("111", value(form, "before", 6));
        assertEquals("111", value(form, "current", 6));
        assertTrue(colours(form, "before").get(CHANGED).contains(6));
        // the report is not applied yet, so the after grid holds only its tip row
        assertEquals(1, form.getModel().getEntryRowCount("after"));
    }
}
