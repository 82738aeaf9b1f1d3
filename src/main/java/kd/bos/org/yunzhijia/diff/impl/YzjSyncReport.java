/*
 * Stores sync reports: one bos_yzj_syncreport row per report with one entry row per difference.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class YzjSyncReport {

    /**
     * Builds one bos_yzj_syncreport object per report, in list order, and stores them all with a
     * single save; an empty list reaches the save as an empty array.
     */
    public static void add(List<SyncReport> reportList) {
        // The array is sized to the list, and index fills each slot in iteration order.
        DynamicObject[] reports = new DynamicObject[reportList.size()];
        int index = 0;
        for (SyncReport report : reportList) {
            DynamicObject reportObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_syncreport");
            reportObj.set("task", report.getTaskId());
            reportObj.set("status", report.getStatus());
            reportObj.set("datatype", report.getDataType());
            reportObj.set("syncobject", report.getSyncObject());
            reportObj.set("yzjdataid", report.getYzjDataId());
            reportObj.set("erpdataid", report.getErpDataId());
            // Entries are added through the report object's own entry collection, so they are
            // saved with it as its child rows.
            DynamicObjectCollection entryCol = reportObj.getDynamicObjectCollection("entryentity");
            for (SyncReportEntry entry : report.getEntryList()) {
                DynamicObject entryObj = entryCol.addNew();
                entryObj.set("operation", entry.getOperation());
                entryObj.set("property", entry.getProperty());
                // The directory value, the local value and the note pass through fieldLengthLimit
                // before they are stored. The operation and property names are stored as given.
                entryObj.set("yzjvalue", YzjSyncImplUtils.fieldLengthLimit(entry.getYzjValue()));
                entryObj.set("erpvalue", YzjSyncImplUtils.fieldLengthLimit(entry.getErpValue()));
                entryObj.set("description", YzjSyncImplUtils.fieldLengthLimit(entry.getNote()));
            }
            reports[index++] = reportObj;
        }
        // A single save call for every report and its entries.
        SaveServiceHelper.save(reports);
    }
}
