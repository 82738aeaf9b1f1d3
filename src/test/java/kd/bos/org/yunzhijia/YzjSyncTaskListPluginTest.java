/*
 * Drives the sync task list through its toolbar. Each test restores the host with autoSync off and
 * opens the bos_yzj_synctask list. btn_sync asks for confirmation and then runs a task and shows
 * the progress form, btn_report shows progress or is refused, and btn_removecache clears the
 * running flag. Shown forms and notifications are read back from the list view.
 */
package kd.bos.org.yunzhijia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

class YzjSyncTaskListPluginTest {
    private YzjConfig config;
    private ListView list;

    @BeforeEach
    void open() {
        // The config object is kept so tests can change its settings after the list is open and
        // see the list's guard react.
        config = YzjSyncTaskActionTest.config(false);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_yzj_synctask");
        list = (ListView) Host.open(parameter);
    }

    private FormView lastShown() {
        // The most recently shown form is the last entry of getShownForms.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    @Test
    void syncRunsATaskInThePoolAndARowOpensItsReports() {
        list.itemClick("toolbarap", "btn_sync");
        // Nothing runs until the confirmation is answered Yes.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("bos_yzj_syncprogress", list.getShownForms().get(0).getFormShowParameter().getFormId());
        // By the time answerConfirm returns, the tree holds six orgs and the cached progress reads
        // 100.
        assertEquals(6, YzjSyncTaskActionTest.tree().size());
        assertEquals(100, ((Number) YzjSyncCache.getTaskProgressInfo().get("progress")).intValue());
        List<DynamicObject> rows = list.getListRows();
        assertEquals(1, rows.size());
        // Double-clicking the one task row opens the report list, whose task custom parameter is
        // that row's key.
        list.doubleClickListRow(rows.get(0).getPkValue());
        FormView reports = lastShown();
        assertEquals("bos_yzj_syncreport", ((ListShowParameter) reports.getFormShowParameter()).getBillFormId());
        assertEquals(rows.get(0).getPkValue(), reports.getFormShowParameter().getCustomParam("task"));
    }

    @Test
    void theGuardRefusesWhenSyncIsOffOrTheModeForbidsAndOffersTheParameterPage() {
        config.setEnable(false);
        list.itemClick("toolbarap", "btn_report");
        // With sync disabled, even btn_report is refused with the BosOrgFormplugin_66
        // notification.
        assertEquals(List.of("BosOrgFormplugin_66"), list.getNotifications());
        config.setEnable(true);
        config.setSyncMode(1);
        list.itemClick("toolbarap", "btn_sync");
        // With sync mode 1, btn_sync shows nothing at first; answering Yes opens the parameter
        // page instead of running, so only the root org remains.
        assertTrue(list.getShownForms().isEmpty());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("cts_yzjparameter", lastShown().getFormShowParameter().getFormId());
        assertTrue(YzjSyncTaskActionTest.tree().size() == 1);
    }

    @Test
    void aRunningTaskShowsItsProgressAndRemoveRunningCacheClearsIt() {
        // A running flag in the cache makes btn_report open the progress form.
        YzjSyncCache.updateTaskRunningStatus();
        list.itemClick("toolbarap", "btn_report");
        assertEquals("bos_yzj_syncprogress", lastShown().getFormShowParameter().getFormId());
        // btn_removecache clears that flag and notifies M00052.
        list.itemClick("toolbarap", "btn_removecache");
        assertFalse(YzjSyncCache.isTaskRunning());
        assertEquals(List.of("M00052"), list.getNotifications());
    }
}
