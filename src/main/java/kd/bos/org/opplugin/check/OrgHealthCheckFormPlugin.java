/*
 * Backs an organization health-check dialog. On creation it fills the result grid from an error
 * map passed in the show parameters. When the user leaves the error tab, it builds the repair grid
 * once from the history records of one master id. Each history record's bankaccount field holds a
 * JSON list of OrgHealthError, and each entry becomes one row labelled through OrgHealthErrorType
 * and name lookups from the view schema cache. The healthrepair operation takes the selected rows
 * and runs OrgHealthCheckRepair under a distributed lock. The organization caches are cleared only
 * when every row is repaired.
 */
package kd.bos.org.opplugin.check;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.manager.CacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The plugin listens to its own tab control, so switching tabs shows or hides the OK button and
 * builds the repair grid when it is first needed.
 */
public class OrgHealthCheckFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Tab page key for the check results; while it is selected, btnok is hidden.
     */
    private static final String ERROR_TAB_PAGE_AP = "errortabpageap";
    private static final String RESULT_ENTRYENTITY = "resultentryentity";

    @Override
    public void registerListener(EventObject e) {
        // The listener is attached only when a tabap control exists; without one, tabSelected
        // never runs and the repair grid is never loaded.
        Tab errorTab = this.getControl("tabap");
        if (errorTab != null) {
            errorTab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        loadAllErrorInfo();
    }

    private void loadAllErrorInfo() {
        // Existing rows mean the grid was already filled, so returning early keeps the same errors
        // from being added twice.
        int count = this.getModel().getEntryRowCount(RESULT_ENTRYENTITY);
        if (count > 0) {
            return;
        }

        // The map key is an org id whose toString must parse as a long, or Long.valueOf throws; a
        // missing or empty map leaves the grid empty.
        Map<Object, List<String>> orgErrorMap = (Map<Object, List<String>>)this.getView().getFormShowParameter()
            .getCustomParam("OPERATION_HEALTH_REPAIR_ERROR");
        if (CollectionUtils.isEmpty(orgErrorMap)) {
            return;
        }

        List<Long> ids = new ArrayList<>(orgErrorMap.size());
        for (Map.Entry<Object, List<String>> entry : orgErrorMap.entrySet()) {
            ids.add(Long.valueOf(entry.getKey().toString()));
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        // Orgs come from the cache keyed by id and ordered by number. Their keys are then used to
        // look up errors in orgErrorMap, so both maps must use equal key objects for every loaded
        // org.
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org",
            "id,number,name", filters, "number");
        if (CollectionUtils.isEmpty(orgObjMap)) {
            return;
        }

        IDataModel model = this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[] {"fnumber", "fname", "result"});
        for (Map.Entry<Object, DynamicObject> entry : orgObjMap.entrySet()) {
            DynamicObject orgObj = entry.getValue();
            String number = orgObj.getString("number");
            String name = orgObj.getString("name");
            List<String> errors = orgErrorMap.get(entry.getKey());
            // Each error message gets its own row, so an org with three messages yields three rows
            // that share its number and name.
            for (String error : errors) {
                vs.addRow(new Object[] {number, name, error});
            }
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(RESULT_ENTRYENTITY, vs);
        model.endInit();
        this.getView().updateView(RESULT_ENTRYENTITY);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        if (Objects.equals(ERROR_TAB_PAGE_AP, event.getTabKey())) {
            this.getView().setVisible(Boolean.FALSE, "btnok");
        } else {
            loadRepairData();
            this.getView().setVisible(Boolean.TRUE, "btnok");
        }
    }

    private void loadRepairData() {
        // The repair grid is built only once; a non-empty entry means an earlier tab switch
        // already loaded it.
        if (!CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Without a master id there is no history to read, so the grid stays empty and the OK
        // button still appears.
        Long masterId = (Long)formShowParameter.getCustomParam("OPERATION_HEALTH_REPAIR_MASTERID");
        if (masterId == null) {
            return;
        }
        Map<Long, DynamicObject> viewMap = new HashMap<>(64);
        Map<Long, DynamicObject> bizMap = new HashMap<>(64);
        // Both maps must be filled first: getSelectFields needs the business-type property names
        // from bizMap, and addRow needs both maps to build labels.
        loadView(viewMap, bizMap);
        TableValueSetter vs = new TableValueSetter(new String[] {"id", "org", "number", "name", "type", "key",
            "before", "after", "status"});
        QFilter masterFilter = new QFilter("masterid", "=", masterId);
        QFilter[] filters = new QFilter[] {masterFilter};
        DynamicObject[] orgObjArr = BusinessDataServiceHelper.load(
            "bos_org_history", getSelectFields(bizMap), filters, "number");
        if (orgObjArr == null || orgObjArr.length == 0) {
            return;
        }
        // Maps enabled language codes to display names; getItemName uses it to append a language
        // to view-based labels.
        Map<String, String> enableLangMap = BaseUtils.getEnableLangMap();
        for (DynamicObject orgObj : orgObjArr) {
            addRow(vs, orgObj, viewMap, bizMap, enableLangMap);
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * Builds the comma-separated field list: id, org, bankaccount and structure.view, then every
     * error type's property except ERROR_BIZ. ERROR_BIZ's empty property is replaced by the
     * propertyname of each business type found by loadView. With no business types, the list ends
     * number,name,isbizorg,... through structure.isctrlunit.
     */
    private String getSelectFields(Map<Long, DynamicObject> bizNameMap) {
        StringJoiner selectFields = new StringJoiner(",");
        selectFields.add("id");
        selectFields.add("org");
        selectFields.add("bankaccount");
        selectFields.add("structure.view");
        for (OrgHealthErrorType type : OrgHealthErrorType.values()) {
            if (type == OrgHealthErrorType.ERROR_BIZ) {
                // 业务特殊处理
                continue;
            }
            selectFields.add(type.getProperty());
        }
        if (!CollectionUtils.isEmpty(bizNameMap)) {
            for (Map.Entry<Long, DynamicObject> entry : bizNameMap.entrySet()) {
                selectFields.add(entry.getValue().getString("propertyname"));
            }
        }
        return selectFields.toString();
    }

    private void addRow(TableValueSetter vs, DynamicObject orgObj, Map<Long, DynamicObject> viewMap,
        Map<Long, DynamicObject> bizMap, Map<String, String> enableLangMap) {
        // Every parsed error becomes one row. The key column holds its toString and the before
        // column holds the value from OrgHealthCheckRepair.convertValue. The after column starts
        // empty and the status starts as C.
        String errors = orgObj.getString("bankaccount");
        List<OrgHealthError> healthErrorList = SerializationUtils.fromJsonStringToList(errors, OrgHealthError.class);
        for (OrgHealthError healthError : healthErrorList) {
            int type = healthError.getT();
            OrgHealthErrorType errorType = OrgHealthErrorType.get(type);
            // Type codes that OrgHealthErrorType does not know are skipped rather than failing the
            // whole record.
            if (errorType == null) {
                continue;
            }
            String itemName = getItemName(healthError, errorType, viewMap, bizMap, enableLangMap);
            Object oldValue = OrgHealthCheckRepair.convertValue(healthError, errorType, orgObj, bizMap);
            vs.addRow(new Object[] {orgObj.get("id"), orgObj.get("org"), orgObj.getString("number"),
                orgObj.get("name"), itemName, healthError.toString(), oldValue, "", "C",});
        }
    }

    /**
     * The label is the type name alone, or the type name, the M00067 message and a detail. For
     * ERROR_BIZ the detail is the business type's fname. The two ID types get no detail. Other
     * types use the view name, the language name, or both joined by an underscore, so view "Admin"
     * with language "English" gives "Admin_English".
     */
    private String getItemName(OrgHealthError healthError, OrgHealthErrorType errorType,
        Map<Long, DynamicObject> viewMap, Map<Long, DynamicObject> bizMap, Map<String, String> enableLangMap) {
        String itemName = null;
        if (errorType == OrgHealthErrorType.ERROR_BIZ) {
            DynamicObject bizObj = bizMap.get(healthError.getK());
            if (bizObj != null) {
                itemName = bizObj.getString("fname");
            }
        } else if (errorType == OrgHealthErrorType.ERROR_YZJORGID
            || errorType == OrgHealthErrorType.ERROR_YZJPARENTORGID) {
            // 视图特殊处理
        } else {
            DynamicObject viewObj = viewMap.get(healthError.getK());
            if (viewObj != null) {
                itemName = viewObj.getString("name");
            }
            // A null getL(), or a language that is not enabled, leaves the view name as it is.
            String langName = healthError.getL() == null ? null : enableLangMap.get(healthError.getL());
            if (langName != null) {
                if (itemName == null) {
                    itemName = langName;
                } else {
                    itemName = itemName + "_" + langName;
                }
            }
        }
        if (itemName == null) {
            itemName = errorType.getTypeName().loadKDString();
        } else {
            itemName = errorType.getTypeName().loadKDString() + BaseMessage.getMessage("M00067") + itemName;
        }
        return itemName;
    }

    /**
     * Reads every view schema from the cache with no filter. Views without a tree type are
     * dropped; the rest are indexed by id. Their tree type goes into bizNameMap only when its
     * propertyname is non-blank, because that name becomes a selected field.
     */
    private void loadView(Map<Long, DynamicObject> viewNameMap, Map<Long, DynamicObject> bizNameMap) {
        Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema",
            "id,name,treetypeid", null);
        for (Map.Entry<Object, DynamicObject> entry : viewObjMap.entrySet()) {
            DynamicObject viewObj = entry.getValue();
            DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
            if (bizObj == null) {
                continue;
            }
            viewNameMap.put(viewObj.getLong("id"), viewObj);

            String bizProperty = bizObj.getString("propertyname");
            if (StringUtils.isNotBlank(bizProperty)) {
                bizNameMap.put(bizObj.getLong("id"), bizObj);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        Object source = event.getSource();
        // Only Donothing operations are handled; any other operation passes through unchanged.
        if (!(source instanceof Donothing)) {
            return;
        }
        Donothing operation = (Donothing)source;
        if ("healthrepair".equals(operation.getOperateKey())) {
            repair(event);
        }
    }

    private void repair(BeforeDoOperationEventArgs event) {
        List<DynamicObject> rows = repairValidate(); // 修复校验，选中行并且未删除
        if (rows.isEmpty()) {
            event.setCancel(true);
            return;
        }

        // The repair shares the ORG_OPERATION_LOCK_KEY lock with other users of that key. If
        // tryLock returns false, the operation is cancelled with a tip. try-with-resources closes
        // the lock on every path.
        try (DLock dl = DLock.create("ORG_OPERATION_LOCK_KEY")) {
            if (!dl.tryLock()) {
                this.getView().showTipNotification(
                    ResManager.getKDString("BosOrgFormplugin_17", "bos-org-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            if (!repair(rows)) {
                event.setCancel(true);
                return;
            }
            // The organization caches are cleared only after the repair succeeded for every row,
            // so readers reload the repaired data.
            CacheManager.removeCache("bos_org");
            CacheManager.removeCache("bos_org_structure");
        }
    }

    private List<DynamicObject> repairValidate() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView()
                .showTipNotification(
                    ResManager.getKDString("BosOrgFormplugin_26", "bos-org-formplugin", new Object[0]));
            return new ArrayList<>(0);
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int count = entryEntity.size();
        List<DynamicObject> rows = new ArrayList<>(count);
        // The loop runs over the entry size, but getSelected indexes selectRows by i, so at most
        // selectRows.length rows are taken. An index past either array yields null and is skipped,
        // and rows with status D are left out.
        for (int i = 0; i < count; i++) {
            DynamicObject rowObj = getSelected(entryEntity, selectRows, i);
            if (rowObj != null && !Objects.equals("D", rowObj.getString("status"))) {
                rows.add(rowObj);
            }
        }
        if (rows.isEmpty()) {
            this.getView()
                .showTipNotification(
                    ResManager.getKDString("BosOrgFormplugin_27", "bos-org-formplugin", new Object[0]));
        }
        return rows;
    }

    private boolean repair(List<DynamicObject> rows) {
        Long masterId =
            (Long)this.getView().getFormShowParameter().getCustomParam("OPERATION_HEALTH_REPAIR_MASTERID");
        OrgHealthCheckRepair repair = new OrgHealthCheckRepair(masterId, rows);
        // execute returns the failed row indexes. The grid is refreshed either way, so changes
        // made to successful rows are shown even when some rows fail.
        Set<Integer> errorRows = repair.execute();
        this.getView().updateView("entryentity");
        if (!errorRows.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.getKDString("BosOrgFormplugin_28", "bos-org-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Any exception, such as an index past selectRows or the entry, is swallowed and returns null,
     * so callers must skip null rows.
     */
    private DynamicObject getSelected(DynamicObjectCollection entryEntity, int[] selectRows, int rowIndex) {
        DynamicObject rowObj = null;
        try {
            int selectRow = selectRows[rowIndex];
            rowObj = entryEntity.get(selectRow);
        } catch (Exception e) {
            // ignore
        }
        return rowObj;
    }
}
