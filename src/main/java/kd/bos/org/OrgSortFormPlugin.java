/*
 * Lets the user reorder the organizations under one parent in an org view and saves the new order.
 * On creation the form reads the "view" and "parent" custom parameters, fills entryentity with the
 * child structures in their current sort order, and lets the user move rows to the top or bottom.
 * On btnok, each row's position becomes its new sort number: the matching bos_org_structure
 * records are loaded and updated in batches. For view 1 the numbers can first be pushed to the Yzj
 * org service. Only when every batch succeeds is "save" returned to the parent form and this form
 * closed.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 修改机构排序
 */
public class OrgSortFormPlugin extends AbstractFormPlugin {

    private static final String IS_SHOW_DISABLED = "isshowdisabled";
    private static final String KEY_BUTTON_SET_TOP = "btnsettop";
    private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";

    /**
     * Toolbar items are routed to itemClick and the btnok button to beforeClick, so both must be
     * registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        // 绑定工具栏的点击事件
        addItemClickListeners("advcontoolbarap");
        addClickListeners("btnok");
    }

    /**
     * The view parameter must be applied before the rows are loaded, because getOrgFilters reads
     * the view id when it builds its query.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initByViewParam();
        initOrgEntryEntity();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        // Old rows are deleted first because initOrgEntryEntity appends new rows and fills them
        // from index 0. Without this, the reload would overwrite the first rows and leave stale
        // rows after them.
        if (IS_SHOW_DISABLED.equals(pro)) {
            this.getModel().deleteEntryData("entryentity");
            // 重新加载单据列表
            initOrgEntryEntity();
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The key is lower-cased with a fixed locale so it matches the lower-case button constants
        // whatever case the toolbar sends.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            // 置顶
            case KEY_BUTTON_SET_TOP:
                setTop();
                break;
            // 置底
            case KEY_BUTTON_SET_BOTTOM:
                setBottom();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey().toLowerCase();
        if ("btnok".equals(itemKey)) {
            // 保存
            save();
        }
    }

    /**
     * Returns null when no "view" custom parameter was passed. Callers treat null as "no explicit
     * view": save resolves structures from org ids, and initByViewParam leaves the form unchanged.
     */
    protected Long getCustomViewId() {
        Long viewId = null;
        Object viewIdParam = this.getView().getFormShowParameter().getCustomParam("view");
        if (viewIdParam != null) {
            viewId = Long.valueOf(viewIdParam.toString());
        }
        return viewId;
    }

    /**
     * Unlike getCustomViewId, this never returns null. A missing or zero parameter falls back to
     * 15, so the row query always filters on a concrete view.
     */
    private long getViewId() {
        Long viewId = getCustomViewId();
        if (viewId == null || viewId == 0L) {
            viewId = 15L;
        }
        return viewId;
    }

    /**
     * 保存
     */
    private void save() {
        // 机构排序号
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // With no rows there is nothing to save, and the form stays open.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        Long customViewId = getCustomViewId();
        int count = entryEntity.size();
        List<Object> orgIds = new ArrayList<>(count);
        List<Object> structureIds = new ArrayList<>(count);

        // Sort numbers follow row order starting at 1. For rows A, B, C the map becomes {A:1, B:2,
        // C:3}. It is keyed by org id, so saveSortNumber can look up each loaded structure through
        // its org.
        Map<Object, Integer> orgSortMap = new HashMap<>(count);
        int sort = 1;
        for (DynamicObject entryObj : entryEntity) {
            Object orgId = entryObj.get("org");
            Object structureId = entryObj.get("structure");
            orgSortMap.put(orgId, sort++);
            // Without a view parameter only org ids are kept, and the structure ids are looked up
            // afterwards. With a view parameter each row's own structure id is used directly.
            if (customViewId == null) {
                orgIds.add(orgId);
            } else {
                structureIds.add(structureId);
            }
        }

        YzjConfig yzjConfig = null;
        boolean syncWeights = false;
        if (customViewId == null) {
            loadStructureIdsByOrgIds(orgIds, structureIds);
        } else if (customViewId == 1) {
            yzjConfig = YzjConfigServiceHelper.getConfig();
            // Weights are synced only for view 1, and only when the config's sync mode is 3 and
            // the sort-number sync flag is on. For every other view yzjConfig stays null and is
            // never used.
            syncWeights = 3 == yzjConfig.getSyncMode() && yzjConfig.isSyncOrgSortNumberToYzj();
        }

        final YzjConfig finalYzjConfig = yzjConfig;
        final boolean finalSyncWeights = syncWeights;

        // A one-element array is used so the lambda can record a failure. Once a batch fails,
        // later batches are skipped. Batches already saved stay saved, and the form stays open so
        // the errors can be read.
        boolean[] breakFlag = {false};
        BaseBatchHandler.handle(structureIds, batchIds -> {
            if (!breakFlag[0] && !saveSortNumber(batchIds, orgSortMap, finalYzjConfig, finalSyncWeights)) {
                breakFlag[0] = true;
            }
        });
        if (!breakFlag[0]) {
            // 全部保存成功后通知父界面并关闭
            getView().returnDataToParent("save");
            this.getView().close();
        }
    }

    /**
     * Finds every structure of the given orgs in any view whose tree type has category "1". The
     * same org can therefore yield several structure ids, and each one later receives that org's
     * single sort number.
     */
    private void loadStructureIdsByOrgIds(List<Object> orgIds, List<Object> structureIds) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        orgFilter = orgFilter.and(new QFilter("view.treetypeid.category", "=", "1"));
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("OrgSortFormPlugin.save.ids",
                "bos_org_structure", "id", new QFilter[]{orgFilter}, "")){
            for (Row row : dataSet) {
                structureIds.add(row.get("id"));
            }
        }
    }

    /**
     * Returns false only when the Yzj sync reports errors. In that case nothing from this batch is
     * written to the database. An empty load counts as success.
     */
    private boolean saveSortNumber(final List<Object> structureIds, final Map<Object, Integer> orgSortMap,
                                   final YzjConfig yzjConfig, final boolean syncWeights) {
        QFilter[] filters = {new QFilter("id", "in", structureIds)};
        String selectFields = "id,yzjorgid,org,level,sortcode,sortnumber,modifier,modifytime";
        DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
        if (structObjArr == null || structObjArr.length == 0) {
            return true;
        }
        Map<String, String> resortOrgMap = new HashMap<>(structObjArr.length);
        Map<String, DynamicObject> yzjOrgIdToOrg = new HashMap<>(structObjArr.length);

        long currUserId = RequestContext.get().getCurrUserId();
        Date currTime = new Date();

        for (DynamicObject structObj : structObjArr) {
            DynamicObject orgObj = structObj.getDynamicObject("org");
            if (orgObj == null) {
                // 对应的组织不存在
                continue;
            }

            // Structures whose org is not among the form's rows are left unchanged.
            Integer newSort = orgSortMap.get(orgObj.getPkValue());
            if (newSort == null) {
                continue;
            }

            // The stored value comes from OrgViewUtils.getOrgSortCode using the structure's level
            // and its row position. The same value goes into both sortcode and sortnumber, so
            // either sort schema used by initOrgEntryEntity sees the new order.
            int sortNumber = OrgViewUtils.getOrgSortCode(structObj.getInt("level"), newSort);
            structObj.set("sortcode", sortNumber);
            structObj.set("sortnumber", sortNumber);
            structObj.set("modifier", currUserId);
            structObj.set("modifytime", currTime);
            String yzjOrgId = structObj.getString("yzjorgid");
            // Only structures linked to a Yzj org id are sent to the sync. The org object is also
            // kept so a failed id can be reported with that org's number and name.
            if (!yzjOrgId.isEmpty()) {
                resortOrgMap.put(yzjOrgId, String.valueOf(sortNumber));
                yzjOrgIdToOrg.put(yzjOrgId, orgObj);
            }
        }
        Map<String, String> errorMsgMap = new HashMap<>();
        // The sync runs before SaveServiceHelper.update on purpose. If the remote update fails,
        // the local order is not changed, and the two sides stay consistent.
        if (syncWeights) {
            // 1.同步到云之家
            updateYunZhiJiaOrgWeight(yzjConfig, resortOrgMap, errorMsgMap);
            if (!errorMsgMap.isEmpty()) {
                showSyncErrorMsg(errorMsgMap, yzjOrgIdToOrg);
                return false;
            }
        }

        // 2. 更新机构视图数据
        // 2.1 更新数据库
        SaveServiceHelper.update(structObjArr);

        // 2.2 更新父表单
        // 如果同步没有错误，更新父表单数据
        IFormView parentView = this.getView().getParentView();
        // The parent is notified once per successful batch, so a save split into several batches
        // shows the success message more than once.
        if (null != parentView) {
            parentView.showSuccessNotification(ResManager.getKDString("OrgSortFormPlugin_1", "bos-org-formplugin", new Object[0]));

            // 回传给父界面
            this.getView().sendFormAction(parentView);
        }
        return true;
    }

    /**
     * The bill count is set to all synced orgs before any are removed. Each failed id is then
     * removed from yzjOrgIdToOrg, so the keys that remain are reported as the successful ids.
     */
    private void showSyncErrorMsg(Map<String, String> errorMsgMap, Map<String, DynamicObject> yzjOrgIdToOrg) {
        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(yzjOrgIdToOrg.size());
        List<OperateErrorInfo> errorInfos = new ArrayList<>(errorMsgMap.size());
        operationResult.setAllErrorInfo(errorInfos);
        for (Map.Entry<String, String> entry : errorMsgMap.entrySet()) {
            DynamicObject org = yzjOrgIdToOrg.remove(entry.getKey());
            // The message is built from the org's number and name plus the error text returned for
            // that Yzj org id.
            String errorMsg = String.format(ResManager.getKDString(
                    "OrgSortFormPlugin_2", "bos-org-formplugin", new Object[0]),
                    org.getString("number"), org.getString("name"), entry.getValue());
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Warning);
            operateErrorInfo.setMessage(errorMsg);
            errorInfos.add(operateErrorInfo);
        }
        operationResult.setSuccess(false);
        List<Object> successId = new ArrayList<>(yzjOrgIdToOrg.keySet());
        operationResult.setSuccessPkIds(successId);
        if (!operationResult.isSuccess()) {
            // 保存失败，则显示错误信息
            this.getView().showOperationResult(operationResult);
        }
    }

    /**
     * Builds one parameter per Yzj org id carrying its new sort code and sends them all in a
     * single updateWeightById call.
     */
    private void updateYunZhiJiaOrgWeight(YzjConfig yzjConfig, Map<String, String> resortOrgMap,
                                          Map<String, String> errorMsgMap) {
        List<YzjOrgParam> orgModelList = new ArrayList<>(resortOrgMap.size());
        // 更新云之家的权重
        for (Map.Entry<String, String> entry : resortOrgMap.entrySet()) {
            YzjOrgParam yzjOrg = new YzjOrgParam();
            yzjOrg.setYzjOrgId(entry.getKey());
            yzjOrg.setSortCode(entry.getValue());
            orgModelList.add(yzjOrg);
        }
        IYzjOrgService orgService = YzjServiceFactory.getOrgService(yzjConfig);
        orgService.updateWeightById(orgModelList);
        // Results are read from the same parameter objects after the call, so this must run after
        // updateWeightById. Any object that is not marked successful adds its id and message to
        // errorMsgMap.
        this.addSyncError(orgModelList, errorMsgMap);
    }

    private void addSyncError(List<YzjOrgParam> batchOrgModelList,Map<String, String> errorMsgMap) {
        for (YzjOrgParam yzjOrgParam : batchOrgModelList) {
            if (!yzjOrgParam.isSuccess()) {
                errorMsgMap.put(yzjOrgParam.getYzjOrgId(), yzjOrgParam.getMsg());
            }
        }
    }

    /**
     * 置顶
     */
    private void setTop() {
        // SetEntryTop works on the view's entryentity rows, so the row order that save later reads
        // reflects the move.
        SetEntryTop setEntryTop = new SetEntryTop("entryentity", this.getView());
        setEntryTop.invokeOperation();
    }

    /**
     * 置底
     */
    private void setBottom() {
        // SetEntryBottom likewise reorders entryentity rows, and that order decides the sort
        // numbers at save time.
        SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity", this.getView());
        setEntryBottom.invokeOperation();
    }


    /**
     * 初始化组织数据
     */
    private void initOrgEntryEntity() {

        QFilter[] filters = getOrgFilters();
        String selectFields = "id,fullname,isfreeze,org";
        String orderBy = "sortnumber";
        // The order matches the org sort schema, so the initial row order reflects the stored
        // sortcode or sortnumber.
        if ("sortcode".equals(OrgUnitServiceHelper.getOrgSortSchema())) {
            // 按 sortcode 进行排序
            orderBy = "sortcode";
        }
        Map<Object, DynamicObject> structObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters, orderBy);
        if (structObjMap == null || structObjMap.isEmpty()) {
            return;
        }
        int count = structObjMap.size();
        // 批量创建新的行，提高效率
        IDataModel model = this.getModel();
        // All rows are created in one call, one per loaded structure. This keeps rowIndex within
        // range for every map entry in the loop below.
        model.batchCreateNewEntryRow("entryentity", count);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        int rowIndex = 0;
        for (Map.Entry<Object, DynamicObject> orgEntry : structObjMap.entrySet()) {
            DynamicObject structObj = orgEntry.getValue();
            DynamicObject row = entryEntity.get(rowIndex);
            DynamicObject orgObj = structObj.getDynamicObject("org");
            // A structure whose org cannot be loaded still gets a row, but its org column stays
            // empty, so save maps it under a null org id.
            if (orgObj != null) {
                row.set("org", orgObj.getPkValue());
                row.set("number", orgObj.get("number"));
                row.set("name", orgObj.get("name"));
                row.set("enable", orgObj.get("enable"));
            }

            // The structure id stored here is what save uses directly when a view parameter is
            // present.
            row.set("structure", structObj.getPkValue());
            row.set("fullname", structObj.get("fullname"));
            row.set("isfreeze", structObj.get("isfreeze"));
            rowIndex++;
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Always restricts to the resolved view and parent. Unless "show disabled" is checked, it also
     * drops frozen structures and orgs that are not enabled.
     */
    private QFilter[] getOrgFilters() {
        QFilter viewFilter = new QFilter("view", "=", this.getViewId());
        QFilter orgFilter = new QFilter("parent", "=", this.getParentId());
        if (!(Boolean) this.getModel().getValue(IS_SHOW_DISABLED)) {
            // 如果是不显示禁用的数据，则需要进行禁用和冻结的过滤
            orgFilter = orgFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));

            orgFilter = orgFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
        }
        return new QFilter[]{viewFilter, orgFilter};
    }

    /**
     * Falls back to the root org id when no "parent" custom parameter is given, so the form lists
     * the root's direct children.
     */
    private Long getParentId() {
        // 根节点
        Long parentId = OrgUnitServiceHelper.getRootOrgId();
        // 父节点
        Object parentIdParam = this.getView().getFormShowParameter().getCustomParam("parent");
        if (parentIdParam != null) {
            parentId = Long.valueOf(parentIdParam.toString());
        }
        return parentId;
    }

    private void initByViewParam() {
        Long customViewId = getCustomViewId();
        this.getModel().setValue("view", customViewId);
        // Without a view parameter, or for view 15, the form keeps its default caption and title.
        if (customViewId == null || customViewId == 15L) {
            return;
        }
        // View 1 only relabels the show-disabled checkbox. Every other view instead sets the form
        // title from its bos_org_viewschema record.
        if (customViewId == 1) {
            FieldEdit isShowDisabledCkb = getControl(IS_SHOW_DISABLED);
            isShowDisabledCkb.setCaption(new LocaleString(ResManager.getKDString("OrgSortFormPlugin_0", "bos-org-formplugin", new Object[0])));
        } else {
            DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(customViewId, "bos_org_viewschema");
            if (viewObj != null) {
                String title;
                // 对于标准视图，则使用树类型名称
                if (viewObj.getBoolean("isdefault")) {
                    DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
                    if (bizObj == null) {
                        title = viewObj.getString("name");
                    } else {
                        title = bizObj.getString("fname");
                    }
                } else {
                    title = viewObj.getString("name");
                }
                this.getView().setFormTitle(new LocaleString(title));
            }
        }
    }
}
