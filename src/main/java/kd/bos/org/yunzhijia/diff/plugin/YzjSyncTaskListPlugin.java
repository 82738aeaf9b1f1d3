/*
 * Drives the sync task list page: it guards the toolbar buttons, asks for confirmation, starts
 * sync tasks in the background and opens report or progress tabs. beforeItemClick cancels the
 * report, sync and open-id-check buttons when base-data sync is off or the configured sync mode
 * does not allow them, and then offers to open the system parameter page. afterDoOperation either
 * shows the existing progress form or asks a Yes/No question whose callback id names the task.
 * confirmCallBack turns a Yes into progress setup, a progress dialog and a pooled run of
 * runSyncTask. State is shared through YzjSyncCache: task status and progress are read here,
 * started here and removed here.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * Registers itself as a list row click listener as well as a list plugin, so row double-clicks and
 * hyperlink clicks reach showReportForm.
 */
public class YzjSyncTaskListPlugin extends AbstractListPlugin implements ListRowClickListener {
    
    /**
     * This key is both a toolbar item key and a confirm callback id, and runSyncTask matches
     * callbacks against it.
     */
    private static final String BTN_CHECKOPENID = "btn_checkopenid";
    /**
     * Operation keys compared in afterDoOperation; the first three start a task and share the
     * running-task check.
     */
    private static final String CHECKOPENID = "checkopenid";
    private static final String CHECK = "check";
    private static final String CHECKANDSYNC = "checkandsync";
    private static final String REMOVERUNNINGCACHE = "removerunningcache";
    private static final String BTN_INITCONFIG = "btn_initconfig";
    
    public void initialize() {
        super.initialize();
        // Without this registration on the "toolbarap" toolbar, beforeItemClick would never see
        // its buttons.
        this.addClickListeners(new String[] {"toolbarap"});
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    	
        String itemKey = evt.getItemKey();
        
        //判断是否使用基础资料同步
        if (!BaseUtils.isSyncYzjAble()
	        		&& ("btn_report".equals(itemKey) 
	        				|| "btn_sync".equals(itemKey) 
	        				|| "btn_checkopenid".equals(itemKey))) {
	        	// Cancelling stops the button's operation, so afterDoOperation never runs for it,
	        	// and returning here skips the sync-mode check.
	        	evt.setCancel(true);
	        	getView().showTipNotification(ResManager.getKDString("BosOrgFormplugin_66","bos-org-formplugin",new Object[0]));
	        	return;
        }
        
        // Mode 2 lets all three buttons through; mode 1 blocks btn_sync, btn_report and
        // btn_checkopenid; any other mode blocks only btn_sync, for example mode 0 with btn_report
        // leaves isSyncModeInvalid false.
        int syncMode = YzjConfigServiceHelper.getParameterConfig().getSyncMode();
        boolean isSyncModeInvalid = false;
        
        if (2 != syncMode) {
            if ("btn_sync".equals(itemKey)) {
                isSyncModeInvalid = true;
            } else if (1 == syncMode
                && ("btn_report".equals(itemKey) || BTN_CHECKOPENID.equals(itemKey))) {
                isSyncModeInvalid = true;
            }
        }
        
        if (isSyncModeInvalid) {
            evt.setCancel(true);
            // The "btn_config_edit" callback id makes a Yes answer in confirmCallBack open the
            // parameter page instead of starting a task.
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("btn_config_edit", this);
            // The map is keyed by MessageBoxResult int values and only relabels the Cancel and Yes
            // buttons of the OKCancel box.
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.getKDString("YzjSyncTaskListPlugin_0", "bos-org-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.getKDString("YzjSyncTaskListPlugin_1", "bos-org-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(BaseMessage.getMessage("M00055"), "", options,
                ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        
        String operateKey = args.getOperateKey();
        
        // If a task is already running, the current progress form is shown rather than a new
        // confirm, so this path does not queue a second task.
        boolean checkTaskRunning = CHECK.equals(operateKey) || CHECKANDSYNC.equals(operateKey)
            || CHECKOPENID.equals(operateKey);
        
        if (checkTaskRunning && YzjSyncCache.isTaskRunning()) {
            YzjSyncImplUtils.showProgressForm(this.getView(), this);
            return;
        }
        
        if (REMOVERUNNINGCACHE.equals(operateKey)) {
            // Both the status and the progress entries are removed so that neither is left behind
            // in YzjSyncCache.
            YzjSyncCache.removeTaskStatus();
            YzjSyncCache.removeTaskProgress();
            // 移除缓存成功
            getView().showSuccessNotification(BaseMessage.getMessage("M00052"));
        }
        else if (CHECKOPENID.equals(operateKey)) {
            String confirmMsg = OrgMessage.getMessage("M00234");
            // Each confirm's callback id is the toolbar key that runSyncTask branches on:
            // checkopenid to btn_checkopenid, check to btn_report, checkandsync to btn_sync.
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener(BTN_CHECKOPENID, this);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
        }
        else if (CHECK.equals(operateKey)) {
            String confirmMsg = BaseMessage.getMessage("M00056");
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("btn_report", this);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
        }
        else if (CHECKANDSYNC.equals(operateKey)) {
            String confirmMsg = BaseMessage.getMessage("M00057");
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("btn_sync", this);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
        }
        else if ("btn_search".equals(operateKey)) {
            showSearchForm();
        }
        else if (BTN_INITCONFIG.equals(operateKey)) {
            showConfigForm();
        }
    }
    
    private void showConfigForm() {
        YzjSyncImplUtils.openSysParameterPage(this.getView(), false);
    }
    
    /**
     * 显示同步报告子表。
     */
    private void showSearchForm() {
        String formId = "bos_yzj_syncreport";
        ListShowParameter para = new ListShowParameter();
        // A fixed key gives this report list one page id per parent page, so a second click
        // reactivates the open tab instead of opening another.
        String key = formId + "|" + "btn_search";
        if (isOpenedTab(para, key)) {
            return;
        }
        para.setBillFormId(formId);
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The list form id comes from the report's list form config, while the bill form id stays
        // "bos_yzj_syncreport".
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        para.setFormId(formConfig.getListFormId());
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setCaption(
            ResManager.getKDString("YzjSyncTaskListPlugin_2", "bos-org-formplugin", new Object[0]));
        this.getView().showForm(para);
    }
    
    /**
     * Builds the child page id as current page id + "|" + key and always stores it on para, so a
     * form shown afterwards gets that id and later calls can find it; if a view with that id
     * exists, it is activated, its actions are sent and true is returned.
     */
    private boolean isOpenedTab(ListShowParameter para, Object key) {
        String pageId = this.getView().getPageId();
        String newPageId = pageId + "|" + key;
        para.setPageId(newPageId);
        IFormView iformView = this.getView().getView(newPageId);
        if (iformView != null) {
            iformView.activate();
            this.getView().sendFormAction(iformView);
            return true;
        }
        return false;
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // No, Cancel or any other non-Yes result does nothing.
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = event.getCallBackId();
        // After this branch, every remaining callback id starts a task; ids that runSyncTask does
        // not know still start progress but run nothing.
        if ("btn_config_edit".equals(callBackId)) {
            YzjSyncImplUtils.openSysParameterPage(this.getView(), false);
            return;
        }
        // 初始化进度条的状态
        YzjSyncCache.startTaskProgress();
        
        // 打开弹窗展示执行进度
        YzjSyncImplUtils.showProgressForm(this.getView(), this);
        
        // 在线程池中执行任务
        BaseDataThreadPools.tryExecuteIncludeRequestContext(() -> {
            // Runs on a pool thread that carries the request context, and the list is refreshed
            // after the task returns whatever its result.
            runSyncTask(callBackId);
            refreshBillList();
        }, BaseDataTaskType.ORG_YZJ_SYNC_TASK_LIST);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Reloads the list when the progress form closes, so the rows show the tasks' latest
        // state.
        if ("bos_yzj_syncprogress".equals(evt.getActionId())) {
            refreshBillList();
        }
    }
    
    /**
     * 刷新列表
     */
    private void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }
    
    /**
     * 在线程池中执行同步任务
     * 
     * @param callBackId
     */
    private void runSyncTask(String callBackId) {
        // Starting from an empty result means an unmatched callBackId runs nothing and raises no
        // notification.
        String result = "";
        YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
        // Report and sync both use start model 1 and differ only in autoSync (false or true); the
        // open-id check uses start model 2 without autoSync.
        if ("btn_report".equals(callBackId)) {
            yzjConfig.setStartModel(1);
            yzjConfig.setAutoSync(false);
            result = YzjSyncTaskAction.start(yzjConfig);
            
        }
        else if ("btn_sync".equals(callBackId)) {
            yzjConfig.setStartModel(1);
            yzjConfig.setAutoSync(true);
            result = YzjSyncTaskAction.start(yzjConfig);
        }
        else if (BTN_CHECKOPENID.equals(callBackId)) {
            yzjConfig.setStartModel(2);
            yzjConfig.setAutoSync(false);
            result = YzjSyncTaskAction.start(yzjConfig);
        }
        // Any non-blank text returned by YzjSyncTaskAction.start is shown as an error message.
        if (StringUtils.isNotBlank(result)) {
            // 调用结果中非空时发出失败通知
            this.getView().showErrorNotification(result);
        }
    }

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// Cancels the default hyperlink handling and opens the same report as a double-click.
		evt.setCancel(true);
        showReportForm();
	}
	
	 /**
     * 显示同步报告。
     * 双击单据行将显示同步结果的子表单。
     * 若点击的是正在运行的任务，且任务为最新任务，则展示运行的进度条
     */
    @Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
    	evt.setCancel(true);
    	showReportForm();       
    }

    /**
     * Opens the report tab for the current row, or progress instead when that row is the latest
     * task and a task is running. The row's primary key is the tab key, so each task has at most
     * one tab. If the task record is not found, the report still opens, but without custom
     * parameters or a caption.
     */
    private void showReportForm() {
    	BillList billList = this.getControl("billlistap");
    	
        ListSelectedRow currentSelectedRow = billList.getCurrentSelectedRowInfo();
        if (currentSelectedRow == null) {
            return;
        }
        Object pk = currentSelectedRow.getPrimaryKeyValue();
        ListShowParameter formShowParameter = new ListShowParameter();
        if (isOpenedTab(formShowParameter, pk.toString())) {
            return;
        }
        String selectFields = "id,name,islatest,unsynccount";
        // Only the four fields that the report parameters and the latest check need are loaded,
        // from the cache.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingleFromCache(pk, "bos_yzj_synctask", selectFields);
        if (taskObj != null) {
            boolean isLatest = taskObj.getBoolean("islatest");
            if (isLatest) {
                // A latest task that is still running shows the progress form and no report tab is
                // opened.
                if (YzjSyncCache.isTaskRunning()) {
                    YzjSyncImplUtils.showProgressForm(this.getView(), this);
                    return;
                }
            }else {
            	 // Only reports for older tasks get this caption; reports for the latest task keep
            	 // the default one.
            	 formShowParameter.setCaption(ResManager.getKDString("YzjSyncTaskListPlugin_2", "bos-org-formplugin", new Object[0]));
            }
            int unSyncCount = taskObj.getInt("unsynccount");
            String name = taskObj.getString("name");
            // These custom parameters give the report form the task key, whether it is the latest
            // task, its unsynced count and its name.
            formShowParameter.setCustomParam("task", pk);
            formShowParameter.setCustomParam("islatest", isLatest);
            formShowParameter.setCustomParam("unsynccount", unSyncCount);
            formShowParameter.setCustomParam("name", name);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setBillFormId("bos_yzj_syncreport");
        this.getView().showForm(formShowParameter);
    }

}
