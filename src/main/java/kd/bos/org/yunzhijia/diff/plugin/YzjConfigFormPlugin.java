/*
 * Shows the sync configuration read-only as name/value rows in two grids, and sends the user to
 * the system parameter page to edit it. afterCreateNewData calls loadConfig, which fetches the
 * configuration once and fills the mc grid and then the system grid, one row per setting. A click
 * listener on the tab control reacts to the edit key by opening the parameter page and closing
 * this form.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家参数配置动态表单插件
 * 
 */
public class YzjConfigFormPlugin extends AbstractFormPlugin {

	/***
	 * 注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Item clicks on the tab control tabap reach itemClick only through this registration;
		// without it the edit key does nothing.
		Tab sysTab = this.getControl("tabap");
		sysTab.addItemClickListener(this);
	}

	/**
	 * 处理点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if ("btn_config_edit".equals(evt.getOperationKey())) {
			// Passing true closes this form, but only after the parameter page lookups succeed. If
			// they fail, this form stays open and shows a tip.
			YzjSyncImplUtils.openSysParameterPage(this.getView(), true);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Runs when a new data model is created, so both grids start empty before the rows are
		// appended.
		loadConfig();
	}

	/**
	 * 加载配置数据
	 * 
	 */
	private void loadConfig() {
		YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
		loadMcConfig(yzjConfig);
		loadSysConfig(yzjConfig);
	}

	/**
	 * 加载 mc 配置信息
	 * 
	 * @param yzjConfig
	 */
	private void loadMcConfig(YzjConfig yzjConfig) {
		// Each row is appended with createNewEntryRow and then filled at rowIndex. This assumes
		// the grid was empty, so the new row's index equals the counter.
		int rowIndex = 0;
		String entryEntityName = "mcentryentity";
		String configName = "mcname";
		String configValue = "mcvalue";

		// 租户ID
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName,
				ResManager.getKDString("YzjConfigFormPlugin_0", "bos-org-formplugin", new Object[0]), rowIndex);
		this.getModel().setValue(configValue, yzjConfig.getTenantId(), rowIndex);
		rowIndex++;

		// EID
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName,
				ResManager.getKDString("YzjConfigFormPlugin_1", "bos-org-formplugin", new Object[0]), rowIndex);
		this.getModel().setValue(configValue, yzjConfig.getEid(), rowIndex);
		rowIndex++;

		// 密钥
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName,
				ResManager.getKDString("YzjConfigFormPlugin_2", "bos-org-formplugin", new Object[0]), rowIndex);
		this.getModel().setValue(configValue, yzjConfig.getKeyStr(), rowIndex);
		rowIndex++;
	}

	/**
	 * 加载 系统配置信息
	 * 
	 * @param yzjConfig
	 */
	private void loadSysConfig(YzjConfig yzjConfig) {
		int rowIndex = 0;
		String entryEntityName = "sysentryentity";
		String configName = "sysname";
		String configValue = "sysvalue";

		// 地址
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName,
				ResManager.getKDString("YzjConfigFormPlugin_3", "bos-org-formplugin", new Object[0]), rowIndex);
		this.getModel().setValue(configValue, yzjConfig.getUrl(), rowIndex);
		rowIndex++;

		// 是否启用
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName,
				ResManager.getKDString("YzjConfigFormPlugin_4", "bos-org-formplugin", new Object[0]), rowIndex);
		// Flags are shown as localized yes or no text from getYesMsg and getNoMsg, not as check
		// values.
		this.getModel().setValue(configValue, yzjConfig.isEnable() ? getYesMsg() : getNoMsg(), rowIndex);
		rowIndex++;

		// 对接模式
		this.getModel().createNewEntryRow(entryEntityName);
		this.getModel().setValue(configName,
				ResManager.getKDString("YzjConfigFormPlugin_5", "bos-org-formplugin", new Object[0]), rowIndex);
		int syncMode = yzjConfig.getSyncMode();
		// This is the label for any mode other than 2 or 3; those two modes replace it just below.
		String syncModeName = ResManager.getKDString("YzjConfigFormPlugin_6", "bos-org-formplugin", new Object[0]);
		if (2 == syncMode) {
			syncModeName = ResManager.getKDString("YzjConfigFormPlugin_7", "bos-org-formplugin", new Object[0]);
		} else if (3 == syncMode) {
			syncModeName = ResManager.getKDString("YzjConfigFormPlugin_8", "bos-org-formplugin", new Object[0]);
		}
		this.getModel().setValue(configValue, syncModeName, rowIndex);
		rowIndex++;

		// 判断是否为服务对接云之家接口模式
		if (2 == syncMode) {
			// 定时自动同步
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName,
					ResManager.getKDString("YzjConfigFormPlugin_9", "bos-org-formplugin", new Object[0]), rowIndex);
			this.getModel().setValue(configValue, yzjConfig.isAutoSync() ? getYesMsg() : getNoMsg(), rowIndex);
			rowIndex++;

			// 程序自动清理同步任务
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName,
					ResManager.getKDString("YzjConfigFormPlugin_10", "bos-org-formplugin", new Object[0]), rowIndex);
			this.getModel().setValue(configValue, yzjConfig.isAutoClearSyncTask() ? getYesMsg() : getNoMsg(), rowIndex);
			rowIndex++;

			// 差异对比数据保留任务数量
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName,
					ResManager.getKDString("YzjConfigFormPlugin_11", "bos-org-formplugin", new Object[0]), rowIndex);
			// Numeric settings are written into the same value column as the text labels.
			this.getModel().setValue(configValue, yzjConfig.getKeepSyncTaskCount(), rowIndex);
			rowIndex++;
			
			// 组织停用超限范围
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName, ResManager.getKDString("YzjConfigFormPlugin_12", "bos-org-formplugin", new Object[0]), rowIndex);
			this.getModel().setValue(configValue, yzjConfig.getOrgDisableLimit(), rowIndex);
			rowIndex++;
			
			// 用户停用超限范围
			this.getModel().createNewEntryRow(entryEntityName);
			this.getModel().setValue(configName, ResManager.getKDString("YzjConfigFormPlugin_13", "bos-org-formplugin", new Object[0]), rowIndex);
			this.getModel().setValue(configValue, yzjConfig.getUserDisableLimit(), rowIndex);
			rowIndex++;
		}
	}

	private String getYesMsg() {
		return ResManager.getKDString("YzjConfigFormPlugin_14", "bos-org-formplugin", new Object[0]);
	}

	private String getNoMsg() {
		return ResManager.getKDString("YzjConfigFormPlugin_15", "bos-org-formplugin", new Object[0]);
	}
}
