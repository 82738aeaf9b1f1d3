/*
 * Keeps one account's sync task state in a shared distributed cache under two string keys: a
 * running flag and a progress record stored as JSON. isTaskRunning, updateTaskRunningStatus and
 * removeTaskStatus read, set and clear the flag. All progress writers pass through one private
 * overload that sets the progress, detail and status entries and writes the whole map back. Both
 * keys begin with the account id, so each account gets its own pair of entries.
 */
package kd.bos.org.yunzhijia.diff.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * 差异对比服务缓存
 * 
 */
public class YzjSyncCache {

	/**
	 * One cache region serves every caller; it holds plain strings, so the progress map is stored
	 * as serialized JSON.
	 */
	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("YzjSyncTask", new DistributeCacheHAPolicy(true, true));

	/** 缓存的过期时间：1小时 */
	private static final int EXPIRE_SECOND = 60 * 60;

	/**
	 * 是否有同步任务正在执行状态
	 * 
	 * @return
	 */
	public static boolean isTaskRunning() {
		String statusCache = (String) cache.get(getTaskStatusKey());
		// Only the exact string "1" counts as running; a missing or expired entry reads as not
		// running.
		return "1".equals(statusCache);
	}
	
	/**
	 * 更新同步任务正在执行状态
	 * 
	 */
	public static void updateTaskRunningStatus() {
		String key = getTaskStatusKey();
		cache.put(key, "1");
		// Without this expiry, a flag that removeTaskStatus never clears would block every later
		// run.
		cache.expireAfter(key, EXPIRE_SECOND);// 设置过期时间
	}

	/**
	 * 移除同步任务的状态缓存
	 * 
	 */
	public static void removeTaskStatus() {
		cache.remove(getTaskStatusKey());
	}

	/**
	 * 移除同步任务的进度缓存
	 * 
	 */
	public static void removeTaskProgress() {
		cache.remove(getTaskProgressKey());
	}

	/**
	 * 获取同步任务执行状态的缓存key
	 * 
	 * @return
	 */
	public static String getTaskStatusKey() {
		String acctId = CacheKeyUtil.getAcctId();
		return acctId + "taskStatus";
	}

	/**
	 * 获取同步任务进度的缓存key
	 * 
	 * @return
	 */
	public static String getTaskProgressKey() {
		String acctId = CacheKeyUtil.getAcctId();
		return acctId + "taskProgress";
	}

	/**
	 * 更新同步任务进度： 任务失败 已经 任务完成 方法除外
	 * 
	 */
	public static void updateTaskProgress(String detail) {
		updateTaskProgress(detail, 1);
	}

	/**
	 * 更新同步任务失败时的进度
	 * 
	 * @param detail
	 */
	public static void updateTaskFailProgress(String detail) {
		updateTaskProgress(String.format(ResManager.getKDString("YzjSyncCache_2", "bos-org-formplugin", new Object[0]), detail),
				3);
	}

	/**
	 * 更新同步任务进度：在原进度上随机增加，未达到100时才更新进度值
	 * 
	 */
	private static void updateTaskProgress(String detail, int status) {
		String key = getTaskProgressKey();
		Map<String, Object> taskProgressInfo = getTaskProgressInfo(key);
		Object progress = taskProgressInfo.get("progress");
		// The step is a random whole number from 1 to 10. Stored 40 plus 7 writes 47; stored 95
		// plus 7 gives 102, which is not below 100, so 95 is kept.
		int addProgress = (int) (Math.random() * 10 + 1);
		if (StringUtils.isBlank(progress)) {
			progress = addProgress;
		} else {
			addProgress += (Integer) progress;
			if (addProgress < 100) {
				progress = addProgress;
			}
		}
		updateTaskProgress((Integer) progress, detail, status, key, taskProgressInfo);
	}

	/**
	 * 更新同步任务进度
	 * 
	 */
	private static void updateTaskProgress(int progress, String detail, int status) {
		String key = getTaskProgressKey();
		Map<String, Object> taskProgressInfo = getTaskProgressInfo(key);
		updateTaskProgress(progress, detail, status, key, taskProgressInfo);
	}

	/**
	 * 更新同步任务进度
	 * 
	 * @param progress
	 * @param detail
	 * @param status
	 * @param key
	 * @param taskProgressInfo
	 */
	private static void updateTaskProgress(int progress, String detail, int status, String key,
			Map<String, Object> taskProgressInfo) {
		// The map read from the cache is changed in place and written back whole, so any other
		// entries in a stored record survive.
		taskProgressInfo.put("progress", progress);
		taskProgressInfo.put("detail", detail);
		taskProgressInfo.put("status", status);
		cache.put(key, SerializationUtils.toJsonString(taskProgressInfo));
	}

	/**
	 * 开始同步任务进度
	 * 
	 */
	public static void startTaskProgress() {
		// The start value is a random number from 1 to 5 and replaces any stored progress, with
		// status 1. finishTaskProgress writes 100 with status 2, and updateTaskFailProgress writes
		// status 3.
		int addProgress = (int) (Math.random() * 5 + 1);
		updateTaskProgress(addProgress, ResManager.getKDString("YzjSyncCache_0", "bos-org-formplugin", new Object[0]), 1);
	}

	/**
	 * 完成同步任务进度
	 * 
	 */
	public static void finishTaskProgress() {
		updateTaskProgress(100, ResManager.getKDString("YzjSyncCache_1", "bos-org-formplugin", new Object[0]), 2);
	}

	/**
	 * 获取同步任务进度信息
	 * 
	 * @return
	 */
	public static Map<String, Object> getTaskProgressInfo() {
		return getTaskProgressInfo(getTaskProgressKey());
	}

	/**
	 * 获取同步任务进度信息
	 * 
	 * @return
	 */
	public static Map<String, Object> getTaskProgressInfo(String taskProgressKey) {
		String progress = (String) cache.get(taskProgressKey);
		// A missing or blank entry yields a new empty mutable map, so callers can put into it
		// without a null check.
		if (StringUtils.isBlank(progress)) {
			return new HashMap<String, Object>();
		}
		return SerializationUtils.fromJsonString(progress, Map.class);
	}

}
