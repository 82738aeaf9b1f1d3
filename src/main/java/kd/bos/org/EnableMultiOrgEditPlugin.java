/*
 * Lets a user switch the system from single-organization mode (manage mode 1) to the
 * multi-organization group mode (mode 3). initialize reads the current mode, and
 * afterCreateNewData fills the description fields and icon for mode 3. A save click checks the
 * checkbox and the PRO_MAS license group, then asks a Yes/No question. The COMFIRM callback saves
 * mode 3, writes an operation log and shows an OK prompt. That prompt's RELOGIN callback opens the
 * logout URL and logs the logout. The two dialogs are linked only by the callback ids given to
 * ConfirmCallBackListener, so those ids must match the switch cases in confirmCallBack.
 */
package kd.bos.org;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class EnableMultiOrgEditPlugin extends AbstractFormPlugin {

	private static final String ICON_SINGLE = "/images/pc/other/danzuzhi.png";
	private static final String ICON_GROUP = "/images/pc/other/duozuzhijituan.png";
	/**
	 * Key of the checkbox, used both as the model field read on save and as the control enabled in
	 * initialize.
	 */
	private static final String KEY_ENABLEMULTORG = "enablemultorg";
	private static final String KEY_SAVE = "btsave";
	private static final String KEY_PRO_MAS = "PRO_MAS";
	private static final String BASE_APPID = "83bfebc8000037ac";
    private static final String BOS_ENABLE_MULTORG_ENTITY = "bos_enablemultorg";
    /**
     * Callback ids; they are matched by string in confirmCallBack, so renaming one breaks the
     * dialog chain.
     */
    private static final String COMFIRM = "comfirm";
    private static final String RELOGIN = "relogin";
	private static final char MARK_NEW_LINE = '\n';

	@Override
	public void initialize() {
		// Registers the toolbar so that itemClick receives the btsave click.
		this.addItemClickListeners(new String[] { "toolbarap" });
		// For any mode other than 1, the checkbox is disabled and save is hidden, so the switch
		// can only start from single mode.
		boolean isSingleOrg = isSingleOrg();
		getView().setEnable(isSingleOrg, new String[] { KEY_ENABLEMULTORG });
		getView().setVisible(isSingleOrg, new String[] { KEY_SAVE });
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Only the COMFIRM case reads the result; RELOGIN acts on any close, since its dialog
		// offers only OK.
		int result = mbce.getResult().getValue();
		switch (callBackId) {
			case COMFIRM:
				if (result == MessageBoxResult.Yes.getValue()) {
					// The mode is stored before the log entry and the relogin prompt, so it is
					// already saved when the user is asked to log in again.
					saveOrgManageMode(3);
					MultiLangEnumBridge opName = new MultiLangEnumBridge("启用多组织","EnableMultiOrgEditPlugin_0","bos-org-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("成功启用多组织。","EnableMultiOrgEditPlugin_1","bos-org-formplugin");
                    writeLog(opName, opDesc, BOS_ENABLE_MULTORG_ENTITY, BASE_APPID);
					// Closing this OK dialog comes back here with RELOGIN and triggers the logout.
					getView().showConfirm(ResManager.getKDString("EnableMultiOrgEditPlugin_2",
                            "bos-org-formplugin"), MessageBoxOptions.OK, new ConfirmCallBackListener(RELOGIN, this));
				}
				break;
			case RELOGIN:
				loginout();
				break;
			default:
				break;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Always describes mode 3, the target mode, whatever the current mode is.
		initialDesription(3);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String opkey = evt.getItemKey();
        if (KEY_SAVE.equals(opkey)) {
			boolean isEnableMultOrg = (Boolean)getModel().getValue(KEY_ENABLEMULTORG);
			// 勾选使能多组织复选框
			if (!isEnableMultOrg) {
				this.getView().showErrorNotification(ResManager.getKDString("EnableMultiOrgEditPlugin_3",
					"bos-org-formplugin"));
				return;
			}
			// Runs only after the checkbox check passes; on failure it shows the license service's
			// own message and stops.
			LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(KEY_PRO_MAS);
			// 服务组未授权
			if (!checkResult.getHasLicense()) {
				this.getView().showErrorNotification(checkResult.getMsg());
				return;
            }
            // Joins two resource texts with the platform line separator; answering Yes leads to
            // the COMFIRM branch.
            StringBuilder warn = new StringBuilder();
            warn.append(ResManager.getKDString("EnableMultiOrgEditPlugin_4",
					"bos-org-formplugin"));
            warn.append(System.lineSeparator());
            warn.append(ResManager.getKDString("EnableMultiOrgEditPlugin_5",
					"bos-org-formplugin"));
            getView().showConfirm(warn.toString(), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(COMFIRM, this));
		}
	}

    /**
     * Appends mode-specific text to a common title prefix and joins the description and attention
     * lines with System.lineSeparator(). Mode 1 leaves attention empty. Any mode other than 1 or 3
     * leaves only the prefix title, empty texts and an empty icon URL.
     */
    private void initialDesription(int orgManageMode) {
        IDataModel model = this.getModel();
		StringBuilder descTitle = new StringBuilder(
				ResManager.getKDString("EnableMultiOrgEditPlugin_6", "bos-org-formplugin"));
        StringBuilder describe = new StringBuilder();
        StringBuilder attention = new StringBuilder();
        String iconUrl = "";
        switch (orgManageMode) {
            case 1:// 单组织模式
                iconUrl = ICON_SINGLE;
				descTitle.append(ResManager.getKDString("EnableMultiOrgEditPlugin_7",
						"bos-org-formplugin"));
				describe.append(ResManager.getKDString("EnableMultiOrgEditPlugin_8",
						"bos-org-formplugin"));
                break;
            case 3:// 多组织集团模式
                iconUrl = ICON_GROUP;
				descTitle.append(ResManager.getKDString("EnableMultiOrgEditPlugin_9",
						"bos-org-formplugin"));
				describe.append(ResManager.getKDString("EnableMultiOrgEditPlugin_10",
						"bos-org-formplugin"));
                describe.append(System.lineSeparator());
				describe.append(ResManager.getKDString("EnableMultiOrgEditPlugin_11",
						"bos-org-formplugin"));
                describe.append(System.lineSeparator());
				describe.append(ResManager.getKDString("EnableMultiOrgEditPlugin_12",
						"bos-org-formplugin"));
                describe.append(System.lineSeparator());
				describe.append(ResManager.getKDString("EnableMultiOrgEditPlugin_13",
						"bos-org-formplugin"));

				attention.append(ResManager.getKDString("EnableMultiOrgEditPlugin_14",
						"bos-org-formplugin"));
                attention.append(System.lineSeparator());
				attention.append(ResManager.getKDString("EnableMultiOrgEditPlugin_15",
						"bos-org-formplugin"));
                attention.append(System.lineSeparator());
				attention.append(ResManager.getKDString("EnableMultiOrgEditPlugin_16",
						"bos-org-formplugin"));
                attention.append(System.lineSeparator());
				attention.append(ResManager.getKDString("EnableMultiOrgEditPlugin_17",
						"bos-org-formplugin"));
                attention.append(System.lineSeparator());
				attention.append(ResManager.getKDString("EnableMultiOrgEditPlugin_18",
						"bos-org-formplugin"));
                break;
            default:
                break;
        }
        model.setValue("descriptiontitle", descTitle);
        model.setValue("description", describe);
        model.setValue("attention", attention);
        Image icon = this.getControl("icon");
        // The icon control may be absent from the form, so it is set only when found.
        if (icon != null) {
            icon.setUrl(iconUrl);
        }
    }

    private void saveOrgManageMode(int orgManageMode) {
        // The mode is stored as text, e.g. 3 becomes "3"; showcontent is always "1,2,3,4".
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("orgmanagemode", Integer.toString(orgManageMode));
        paramMap.put("showcontent", "1,2,3,4");

        IParameterHelperService service = ServiceSvcFactory.getService(IParameterHelperService.class);
        // The parameter is saved against the root organization id returned by the parameter
        // service.
        long rootOrgID = service.getParamRootOrgId();

        // 保存到数据库
        SystemParamServiceHelper.saveAppParameter("15", rootOrgID, 0L, null, paramMap);
    }

    /**
     * Builds an operation log entry from the current request context: user, org, client type and
     * IP, stamped with the current time. Both the enable and logout entries use the op name key
     * "enableMultiOrg".
     */
    private void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, String bizObjId, String bizAppid) {
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
		Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName("enableMultiOrg", opName);
        appLogInfo.setOpDesc(opDesc);
        appLogInfo.setBizObjID(bizObjId);
        appLogInfo.setBizAppID(bizAppid);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());

        LogServiceHelper.addLog(appLogInfo);
    }

    private void loginout() {
        // Queues an openUrl client action for auth/logout.do with openStyle "0"; the logout log is
        // then written on the server side.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, String> mpURL = new HashMap<>();
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        proxy.addAction("openUrl", mpURL);

        MultiLangEnumBridge opName = new MultiLangEnumBridge("退出","EnableMultiOrgEditPlugin_19","bos-org-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("退出成功","EnableMultiOrgEditPlugin_20","bos-org-formplugin");
        writeLog(opName, opDesc, "bos_user", BASE_APPID);
    }

    private boolean isSingleOrg() {
        int orgmanageMode = OrgUnitServiceHelper.getOrgmanageMode();
        // Mode 1 is the single-organization mode, matching case 1 of initialDesription.
        return 1 == orgmanageMode;
    }

}
