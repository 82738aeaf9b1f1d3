/*
 * Helper routines shared by the sync screens. Two query helpers turn organization rows into maps
 * from a chosen string field to the row id: one reads the organization table, the other reads
 * backup rows filtered by task and backup type. checkTaskRunning guards the start of a task. Under
 * a distributed lock it reads the running flag in YzjSyncCache and sets it if clear.
 * showProgressForm then opens the modal progress form, whose close calls back into the given
 * plugin. The remaining helpers open the parameter page, cut values to the interface length limit
 * and check that the configuration allows fetching data.
 */
package kd.bos.org.yunzhijia.diff.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 差异对比服务工具类
 * 
 */
public class YzjSyncImplUtils {

	private static final Log log = LogFactory.getLog(YzjSyncImplUtils.class);

	/** 差异对比进度浮动单据标识 */
	public static final String BOS_YZJ_SYNCPROGRESS = "bos_yzj_syncprogress";

	/**
	 * 云之家数据接口： 字段最大长度
	 */
	private static final int FIELD_MAX_LENGTH = 1024;

	/**
	 * 获取组织映射Map
	 * 
	 * @return
	 */
	public static Map<String, Long> getOrgIdMap() {
		String selectFields = "id,fyzjorgid";
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", selectFields, null);
		if (Utils.isListEmpty(orgCol)) {
			return new HashMap<>(0);
		}
		Map<String, Long> orgIdMap = new HashMap<>(orgCol.size());
		for (DynamicObject org : orgCol) {
			// Rows sharing one fyzjorgid value collapse into a single entry that holds the id of
			// the last such row read.
			orgIdMap.put(org.getString("fyzjorgid"), org.getLong("id"));
		}
		return orgIdMap;
	}

	/**
	 * 获取云之家组织映射Map
	 * 
	 * @return
	 */
	public static Map<String, Long> getBackupOrgIdMap(long taskId, String syncBackupType) {
		return getBackupOrgIdMap(taskId, syncBackupType, "fyzjorgid");
	}

	/**
	 * 获取云之家组织映射：编码：id
	 * 
	 * @return
	 */
	public static Map<String, Long> getBackupOrgNumberIdMap(long taskId, String syncBackupType) {
		return getBackupOrgIdMap(taskId, syncBackupType, "number");
	}

	/**
	 * 获取云之家组织映射Map
	 * 
	 * @return
	 */
	public static Map<String, Long> getBackupOrgIdMap(long taskId, String syncBackupType, String keyProName){
		// keyProName is both selected and used as the map key, so it must name a field of
		// bos_yzj_org. The two-argument overloads pass fyzjorgid or number.
		String selectFields = "id," + keyProName;
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
		QFilter[] filters = new QFilter[] {taskFilter, typeFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_yzj_org", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return new HashMap<>(0);
		}
		Map<String, Long> orgIdMap = new HashMap<>(orgCol.size());
		for (DynamicObject org : orgCol) {
			orgIdMap.put(org.getString(keyProName), org.getLong("id"));
		}
		return orgIdMap;
	}

	/**
	 * 打开系统参数页面
	 */
	public static void openSysParameterPage(IFormView view, boolean isCloseView) {
		// 系统参数应用
		String appId = "cts";
		// 菜单项标识
		String menuItemId = "1646402983019152384";

		AppInfo app = AppMetadataCache.getAppInfo(appId);
		// Each failed check shows a tip and returns before the view is closed, so the current page
		// stays open.
		if (app == null) {
			view.showTipNotification(String.format(ResManager.getKDString("YzjSyncImplUtils_0", "bos-org-formplugin", new Object[0]), appId));
			return;
		}
		AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
		if (menu == null) {
			view.showTipNotification(String.format(ResManager.getKDString("YzjSyncImplUtils_1", "bos-org-formplugin", new Object[0]), menuItemId));
			return;
		}
		String appHomeNum = app.getHomeNum();
		String menuFormId = menu.getFormId();
		if (StringUtils.isBlank(appHomeNum) || StringUtils.isBlank(menuFormId)) {
			view.showTipNotification(String.format(ResManager.getKDString("YzjSyncImplUtils_2", "bos-org-formplugin", new Object[0]), menuItemId));
			return;
		}

		// The view is closed only after every lookup succeeds and before the app opens. The map
		// still carries the closed view under "view".
		if (isCloseView) {
			view.close();
		}
		String appName = app.getName().getLocaleValue();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("view", view);
		map.put("appname", appName);
		map.put("appmainnumber", appHomeNum);
		map.put("formnumber", menuFormId);
		map.put("parametertype", menu.getParamType());
		map.put("parameter", menu.getParams());
		map.put("menuname", menu.getName().getLocaleValue());
		OpenPageUtils.openApp(app.getNumber(), menuItemId, map, view);
	}

	/**
	 * 检测是否有任务正在执行，没有则标记为正在执行
	 * 
	 * @return
	 */
	public static String checkTaskRunning() {
		String resultMsg = "";
		DLock dl = DLock.create("bas/yunzhijia/sync/YzjSyncTaskAction");
		String cacheKey = YzjSyncCache.getTaskStatusKey();
		try {
			// Holding the lock makes the read below and the write by updateTaskRunningStatus one
			// step, so two callers sharing this lock name cannot both see the flag clear.
			dl.lock();
			boolean isTaskRunning = YzjSyncCache.isTaskRunning();
			log.info(cacheKey + "：获取云之家差异对比任务锁。是否有任务正在执行：" + isTaskRunning);
			// The message is returned from inside try, and finally still unlocks and closes the
			// lock before the method exits.
			if (isTaskRunning) {
				resultMsg = BaseMessage.getMessage("M00034");
				return resultMsg;
			}
			YzjSyncCache.updateTaskRunningStatus();
		} finally {
			dl.unlock();
			dl.close();
			log.info(cacheKey + "：释放云之家差异对比任务锁。是否有任务正在执行：" + YzjSyncCache.isTaskRunning());
		}
		// An empty string means the flag was clear and has now been set. The caller must clear it
		// through YzjSyncCache.removeTaskStatus; otherwise it stays set until it expires after an
		// hour.
		return resultMsg;
	}

	/**
	 * 显示进度条
	 * 
	 */
	public static void showProgressForm(IFormView view, IFormPlugin plugin) {
		if (view == null) {
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(BOS_YZJ_SYNCPROGRESS);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The callback carries the progress form id as its action id, so the plugin's close
		// handler can tell this form's close from others.
		parameter.setCloseCallBack(new CloseCallBack(plugin, BOS_YZJ_SYNCPROGRESS));
		view.showForm(parameter);
	}

	/**
	 * 字段长度校验
	 * 
	 * @param value
	 * @return
	 */
	public static String fieldLengthLimit(String value) {
		if (value == null) {
			return null;
		}
		// A 1500-character value returns its first 1024 characters. Null and values up to 1024
		// characters pass through unchanged.
		if (value.length() <= FIELD_MAX_LENGTH) {
			return value;
		}
		return value.substring(0, FIELD_MAX_LENGTH);
	}
	
	/**
	 * 检测从云枢获取数据
	 * 
	 * @param yzjConfig
	 * @return
	 */
	public static YzjConfig checkFromCloudHub(YzjConfig yzjConfig) {
		if (!BaseUtils.isSyncYzjAble()) {
			throw new KDBizException(ResManager.getKDString("BosOrgFormplugin_66", "bos-org-formplugin", new Object[0]));
		}
		// The enabled check runs first, so it throws before any configuration is loaded. A null
		// argument falls back to the stored configuration.
		yzjConfig = yzjConfig == null ? YzjConfigServiceHelper.getConfig() : yzjConfig;
		// Only sync mode 2 passes; any other mode throws with a message.
		if (2 != yzjConfig.getSyncMode()) {
			throw new KDBizException(BaseMessage.getMessage("M00039"));
		}
		return yzjConfig;
	}

}
