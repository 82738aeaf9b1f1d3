/*
 * Applies a task's pending organisation sync reports, those with status "0" and datatype "org", to
 * the ERP organisation tree. syncByReportId loads the reports and first handles the case of a lone
 * root-organisation add in its own transaction. Otherwise it sorts each report's entries into add,
 * unfreeze, freeze and update buckets, skipping operations listed in the configured ignore list.
 * It then runs add, unFreeze, update and freeze in that order and saves the reports, whose
 * statuses feedbackOperationResult may have reset. The map of cloud IDs to ERP IDs is shared along
 * that path, so later steps can resolve parents that earlier steps created.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncInnerObject;
import kd.bos.org.yunzhijia.model.SyncOutterObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 组织数据同步操作
 */
public class OrgSyncOperation {

	private static final Log log = LogFactory.getLog(OrgSyncOperation.class);
	/**
	 * Scopes every report and backup query; the same task ID is also passed to OrgSyncBackup.
	 */
	private final long taskId;
	/**
	 * userId and exeTime are captured once per instance, so every report touched in one run gets
	 * the same modifier and modify time.
	 */
	private final long userId;
	private final Date exeTime;
	/**
	 * Not final, because each public entry point replaces it with the result of
	 * YzjSyncImplUtils.checkFromCloudHub before reading ignore lists or sort flags.
	 */
	private YzjConfig yzjConfig;

	public OrgSyncOperation(SyncContextParam contextParam) {
		this.taskId = contextParam.getTaskId();
		this.userId = RequestContext.get().getCurrUserId();
		this.exeTime = new Date();
		this.yzjConfig = contextParam.getYzjConfig();
	}

	/**
	 * 同步组织数据
	 */
	public boolean sync() {
		// Refreshed here and again in syncByReportId, so the config is current even when
		// syncByReportId is called directly.
		yzjConfig = YzjSyncImplUtils.checkFromCloudHub(yzjConfig);

		QFilter taskFilter = new QFilter("task", "=", this.taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "org");
		// Status is compared as the string "0", so only reports still at status 0 are picked up.
		// feedbackOperationResult puts failed reports back to this status, so a later run selects
		// them again.
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
		QFilter[] filters = new QFilter[] { taskFilter, typeFilter, statusFilter };
		DynamicObjectCollection reportCol = QueryServiceHelper.query("bos_yzj_syncreport", "id",
				filters);
		if (Utils.isListEmpty(reportCol)) {
			log.debug("无同步数据");
			return true;
		}
		List<Long> reportIds = new ArrayList<>(reportCol.size());
		for (DynamicObject report : reportCol) {
			reportIds.add(report.getLong("id"));
		}

		// Returns true early when the task has no pending org reports, without touching the
		// progress cache.
		return syncByReportId(reportIds);
	}

	/**
	 * The given IDs are filtered again by task, datatype and status in getReport, so IDs from
	 * another task or already-processed reports are silently dropped.
	 */
	public boolean syncByReportId(List<Long> reportIds) {
		if (Utils.isListEmpty(reportIds)) {
			return true;
		}
		
		yzjConfig = YzjSyncImplUtils.checkFromCloudHub(yzjConfig);

		YzjSyncCache.updateTaskProgress(ResManager.getKDString("OrgSyncOperation_0", "bos-org-formplugin", new Object[0]));

		DynamicObject[] reportArr = getReport(reportIds);
		if (reportArr == null || reportArr.length == 0) {
			log.debug("无同步数据");
			return true;
		}

		/****************************************************************************
		 * 
		 * 添加根组织需要全新初始化一个组织
		 * 
		 ****************************************************************************/
		try (TXHandle txHandle = TX.required()) {
			// The root-organisation case commits or rolls back on its own. When isAddRootOrg
			// returns true, the rest of the method is skipped, so no other report is processed in
			// that call.
			try {
				if (isAddRootOrg(reportArr)) {
					return true;
				}
			} catch (Exception ex) {
				txHandle.markRollback();
				// The cause is logged with its stack trace, and only its message is carried into
				// the localized business exception.
				log.info("同步根组织时发生异常：" + ex.getMessage(), ex);
				throw new KDBizException(String.format(
						ResManager.getKDString("OrgSyncOperation_1", "bos-org-formplugin", new Object[0]),
						ex.getMessage()));
			}
		}

		/****************************************************************************
		 * 
		 * 按操作类型归类同步报告
		 * 
		 ****************************************************************************/
		int count = reportArr.length;
		// Filled from each report's ERP ID, then by add with parents found in ERP and newly
		// generated IDs. update reads it to resolve parent organisations.
		Map<String, Long> idMap = new HashMap<>(count);
		SyncOutterObject addList = new SyncOutterObject();
		SyncInnerObject unFreezeList = new SyncInnerObject();
		SyncInnerObject freezeList = new SyncInnerObject();
		Map<String, OrgParam> updateOrgParamMap = new HashMap<>(count);
		Map<String, Set<String>> updateOrgPropMap = new HashMap<>(count);
		// ERP IDs whose move entry was ignored. update leaves their parent unresolved so the move
		// is not applied through another edited property.
		List<Long> unMoveList = new ArrayList<>(count);
		Map<String, DynamicObject> reportMap = new HashMap<>(count);

		List<Long> orgIds = new ArrayList<>(reportArr.length);
		List<String> orgIgnoreOperations = yzjConfig.getOrgIgnoreOperations();
		for (DynamicObject report : reportArr) {
			String yzjDataId = report.getString("yzjdataid");
			reportMap.put(yzjDataId, report);

			// Stays 0 when the report carries no ERP ID, which is the case for organisations not
			// yet created. Only non-blank IDs go into idMap and the backup list.
			long erpDataId = 0L;
			if (StringUtils.isNotBlank(report.get("erpdataid"))) {
				erpDataId = report.getLong("erpdataid");
				idMap.put(yzjDataId, erpDataId);
				orgIds.add(erpDataId);
			}

			boolean doSync = false;
			DynamicObjectCollection entryentityCol = report.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryObj : entryentityCol) {
				String operation = entryObj.getString("operation");
				String property = entryObj.getString("property");
				switch (operation) {
				case "add":
					if (orgIgnoreOperations.contains("add")) {
						entryObj.set("description", OrgMessage.getMessage("M00056"));
						break;
					}
					addList.getOutterList().add(yzjDataId);
					addList.getOutterMap().put(yzjDataId, report);
					doSync = true;
					break;
				case "unfreeze":
					if (orgIgnoreOperations.contains("unfreeze")) {
						entryObj.set("description", OrgMessage.getMessage("M00059"));
						break;
					}
					// The report is stored under the ERP ID so feedbackOperationResult can find it
					// from OrgParam.getId() after the unfreeze.
					unFreezeList.getInnerList().add(erpDataId);
					unFreezeList.getInnerMap().put(erpDataId, report);
					doSync = true;
					break;
				case "freeze":
					if (orgIgnoreOperations.contains("freeze")) {
						entryObj.set("description", OrgMessage.getMessage("M00058"));
						break;
					}
					freezeList.getInnerList().add(erpDataId);
					freezeList.getInnerMap().put(erpDataId, report);
					doSync = true;
					break;
				case "move":
					if (orgIgnoreOperations.contains("move")) {
						entryObj.set("description", OrgMessage.getMessage("M00060"));
						unMoveList.add(erpDataId);
						break;
					}
					// A move is recorded as a change of the cloud parent ID. update turns that
					// into setting a new ERP parent.
					updateOrgPropMap.computeIfAbsent(yzjDataId, v -> new HashSet<>(4)).add("yzjparentorgid");
					putUpdateOrgParamMap(updateOrgParamMap, erpDataId, yzjDataId);
					doSync = true;
					break;
				// Any operation other than add, unfreeze, freeze or move counts as an edit of the
				// entry's property and is controlled by the "edit" ignore flag.
				default:
					if (orgIgnoreOperations.contains("edit")) {
						entryObj.set("description", OrgMessage.getMessage("M00057"));
						break;
					}

					// A sort-number edit is dropped with an explanatory description when the
					// config says sort numbers are not taken from the cloud side. The other
					// properties in the same report still apply.
					if (!this.yzjConfig.isSyncOrgSortNumberFromYzj() && Objects.equals(property, "sortnumber")) {
						entryObj.set("description",
								ResManager.getKDString("OrgSyncOperation_6", "bos-org-formplugin", new Object[0]));
						break;
					}

					doSync = true;
					Set<String> properties = updateOrgPropMap.computeIfAbsent(yzjDataId, v -> new HashSet<>(4));
					// Renaming the root arrives as the property "rootName" and is folded into an
					// ordinary name update.
					if ("rootName".equals(property)) {
						properties.add("name");
					} else {
						properties.add(property);
					}
					putUpdateOrgParamMap(updateOrgParamMap, erpDataId, yzjDataId);
					break;
				}
			}

			// Status 1 when at least one entry was accepted, 4 when every entry was ignored or
			// there were none. A later failure reported by feedbackOperationResult sets it back to
			// 0.
			if (doSync) {
				report.set("status", 1);
			} else {
				report.set("status", 4);
			}
			report.set("modifier", userId);
			report.set("modifytime", exeTime);
		}

		/****************************************************************************
		 * 
		 * 执行同步
		 * 
		 ****************************************************************************/
		try {
			// add must run before update, because it puts the new organisations' IDs into idMap,
			// where update looks up parents that were created in the same run.
			add(addList, idMap, reportMap);
			unFreeze(unFreezeList);
			update(updateOrgParamMap, updateOrgPropMap, idMap, unMoveList, reportMap);
			freeze(freezeList);

			// The reports are saved only after all four operations, so statuses and descriptions
			// written by feedbackOperationResult are stored together. If any step throws, none of
			// the report changes are saved.
			SaveServiceHelper.save(reportArr);
			CacheManager.removeCache("bos_org");
			CacheManager.removeCache("bos_adminorg");
			CacheManager.removeCache("bos_org_structure");
			// Snapshots the post-sync ERP data for the organisations that already had ERP IDs. add
			// makes its own snapshot for the organisations it creates.
			OrgSyncBackup.saveErpDataById(taskId, "after", orgIds);
			PermissionServiceHelper.clearAllCache();
		} catch (Exception ex) {
			log.info("同步云之家人员信息到苍穹发生异常：" + ex.getMessage(), ex);
			throw new KDBizException(BaseMessage.getMessage("M00061", ex.getMessage()));
		}

		return true;
	}

	/**
	 * 添加根组织
	 */
	private boolean isAddRootOrg(DynamicObject[] reportArr) {
		// Matches only when exactly one report is pending and its first entry is an add of the
		// property "rootOrg". It returns true when it has handled that report, whether the add was
		// ignored (status 4) or the root was created (status 1), and it saves the report itself.
		if (reportArr.length != 1) {
			return false;
		}
		DynamicObject reportObj = reportArr[0];
		DynamicObjectCollection proCol = reportObj.getDynamicObjectCollection("entryentity");
		if (Utils.isListEmpty(proCol)) {
			return false;
		}
		DynamicObject proEntity = proCol.get(0);
		if ("add".equals(proEntity.getString("operation")) && "rootOrg".equals(proEntity.getString("property"))) {
			if (this.yzjConfig != null && this.yzjConfig.getOrgIgnoreOperations().contains("add")) {
				reportObj.set("status", 4);
				proEntity.set("description", OrgMessage.getMessage("M00056"));
			} else {
				OrgParam orgParam = new OrgParam();
				orgParam.setName(reportObj.getString("syncobject"));
				orgParam.setYzjOrgId(reportObj.getString("yzjdataid"));
				OrgUnitServiceHelper.addRoot(orgParam);
				reportObj.set("status", 1);
				reportObj.set("modifier", userId);
				reportObj.set("modifytime", exeTime);
			}
			SaveServiceHelper.save(reportArr);
			return true;
		}
		return false;
	}

	/**
	 * 添加
	 * 
	 * @param addObj
	 * @param idMap
	 * @param reportMap
	 * @return
	 */
	private boolean add(SyncOutterObject addObj, Map<String, Long> idMap, Map<String, DynamicObject> reportMap) {
		// Builds new organisations from the cloud backup rows, level by level in ascending order,
		// so a parent at a lower level gets an ERP ID in idMap before its children are processed.
		// It returns false and adds nothing when no backup rows are found.
		List<String> yzjDataIds = addObj.getOutterList();
		if (Utils.isListEmpty(yzjDataIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.getKDString("OrgSyncOperation_2", "bos-org-formplugin", new Object[0]));
		TreeMap<Integer, Map<String, DynamicObject>> orgLevelMap = new TreeMap<>();
		List<String> parentIds = new ArrayList<>(yzjDataIds.size());
		int count = getYzjOrgDataById(yzjDataIds, orgLevelMap, parentIds);
		if (count == 0) {
			log.info("查询云之家组织信息失败");
			return false;
		}

		// 获取父组织
		getErpOrgDataById(parentIds, idMap);

		// Uses the named implementation when the service lookup returns null.
		ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
		if (codeRuleService == null) {
			// 未取到服务时使用默认实现
			codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
		}
		// 按编码规则批量获取编码
		DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
		List<Long> orgIds = new ArrayList<>(count);
		Map<Integer, Long> patternMap = OrgUtils.getOrgPatternMap();
		// Numbers are requested in one batch, one per backup row. If fewer come back, for example
		// 2 for 3 rows, the third organisation's number is its own generated ID as a string.
		String[] orgNumbers = codeRuleService.getBatchNumber("bos_adminorg", orgObj, "", count);
		int numberIndex = 0;
		// One ID is generated per backup row. idIndex keeps advancing across all levels, so each
		// row gets a distinct ID.
		long[] orgIdArr = ORM.create().genLongIds("bos_adminorg", count);
		int idIndex = 0;
		List<OrgParam> orgParamList = new ArrayList<>(yzjDataIds.size());
		Map<String, List<OrgParam>> unknownParentMap = new HashMap<>(yzjDataIds.size());
		for (Map.Entry<Integer, Map<String, DynamicObject>> levelEntry : orgLevelMap.entrySet()) {
			Map<String, DynamicObject> orgMap = levelEntry.getValue();
			for (Map.Entry<String, DynamicObject> entry : orgMap.entrySet()) {
				long orgId = orgIdArr[idIndex++];
				String number;
				if (orgNumbers != null && orgNumbers.length > numberIndex) {
					number = orgNumbers[numberIndex++];
				} else {
					number = Long.toString(orgId);
				}
				DynamicObject yzjOrg = entry.getValue();
				String yzjOrgId = yzjOrg.getString("yzjorgid");
				orgIds.add(orgId);
				// Registered at once so that children at later levels resolve this organisation as
				// their parent through idMap.
				idMap.put(yzjOrgId, orgId);
				OrgParam orgParam = new OrgParam();
				orgParamList.add(orgParam);
				orgParam.setCustomOrgId(orgId);
				orgParam.setYzjOrgId(yzjOrgId);
				orgParam.setNumber(number);
				orgParam.setName(yzjOrg.getString("name"));
				// Duty "01" is the same code that putUpdateOrgParamMap sets and that
				// getErpOrgDataById uses for its view filter. setSortNumber keys the view map by
				// it.
				orgParam.setDuty("01");
				orgParam.setOrgPatternId(OrgUtils.matchOrgPattern(patternMap, orgParam.getName()));

				String yzjParentOrgId = yzjOrg.getString("yzjparentorgid");
				if (StringUtils.isNotBlank(yzjParentOrgId)) {
					Long parentId = idMap.get(yzjParentOrgId);
					// The parent is neither an existing ERP organisation in idMap nor created at
					// an earlier level. The lookup is deferred to getParentIdByYzjParentOrg, which
					// searches bos_org by cloud ID.
					if (parentId == null) {
						unknownParentMap.computeIfAbsent(yzjParentOrgId, v -> new ArrayList<>()).add(orgParam);
					} else {
						orgParam.setParentId(parentId);
					}
				}

				if (this.yzjConfig.isSyncOrgSortNumberFromYzj()) {
					// Runs after the parent has been set, because setSortNumber copies the current
					// parent ID into the duty view.
					setSortNumber(orgParam, yzjOrg);
				}
			}
		}

		getParentIdByYzjParentOrg(unknownParentMap);
		OrgUnitServiceHelper.add(orgParamList);
		// Only failed parameters are fed back. Their reports are found by cloud ID, since the new
		// organisations had no ERP ID in their reports.
		feedbackOperationResult(reportMap, null, orgParamList);
		OrgSyncBackup.saveErpDataById(taskId, "after", orgIds);

		return true;
	}

	/**
	 * 更新
	 * 
	 * @param updateOrgParamMap
	 * @param updateOrgPropMap
	 * @param idMap
	 * @param unMoveList
	 * @param reportMap
	 */
	private void update(Map<String, OrgParam> updateOrgParamMap, Map<String, Set<String>> updateOrgPropMap,
			Map<String, Long> idMap, List<Long> unMoveList, Map<String, DynamicObject> reportMap) {
		// Handles move and edit entries together, reading the new values from the cloud backup
		// rows. Organisations with no backup row are not updated.
		if (updateOrgParamMap.isEmpty()) {
			return;
		}

		List<String> yzjOrgIds = new ArrayList<>(updateOrgParamMap.keySet());
		DynamicObjectCollection structureCol = getYzjOrgDataById(yzjOrgIds);
		if (CollectionUtils.isEmpty(structureCol)) {
			return;
		}
		YzjSyncCache.updateTaskProgress(ResManager.getKDString("OrgSyncOperation_5", "bos-org-formplugin", new Object[0]));

		List<OrgParam> updateOrgParamList = new ArrayList<>(updateOrgParamMap.size());
		Map<String, List<OrgParam>> unknownParentMap = new HashMap<>(updateOrgParamMap.size());
		// When the config allows the cloud root name to differ, the ERP root organisation keeps
		// its own name even if a name change was reported for it.
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		for (DynamicObject structureObj : structureCol) {
			String yzjOrgId = structureObj.getString("yzjorgid");
			OrgParam orgParam = updateOrgParamMap.get(yzjOrgId);
			if (orgParam == null) {
				continue;
			}

			Set<String> properties = updateOrgPropMap.getOrDefault(yzjOrgId, new HashSet<>());
			updateOrgParamList.add(orgParam);
			if ((!yzjConfig.isYzjDifferentRootOrgName()
					|| !Objects.equals(rootOrgId, orgParam.getId())) && properties.contains("name")) {
				orgParam.setName(structureObj.getString("name"));
			}

			Long parentId = null;
			// The parent is written only when a move or a full-name change was reported. Every
			// other update sends -1L as the parent.
			boolean updateParentId = properties.contains("yzjparentorgid") || properties.contains("fullname");
			String yzjParentOrgId = structureObj.getString("yzjparentorgid");
			// For ERP IDs in unMoveList, parentId stays null, so -1L is sent and the ignored move
			// is not applied.
			if (!unMoveList.contains(orgParam.getId()) && StringUtils.isNotBlank(yzjParentOrgId)) {
				parentId = idMap.get(yzjParentOrgId);
				if (parentId == null && updateParentId) {
					unknownParentMap.computeIfAbsent(yzjParentOrgId, v -> new ArrayList<>()).add(orgParam);
				}
			}
			if (parentId != null && updateParentId) {
				orgParam.setParentId(parentId);
			} else {
				// Also covers a parent that cannot be found in idMap. For deferred entries,
				// getParentIdByYzjParentOrg may later replace this value with the real parent.
				orgParam.setParentId(-1L);
			}

			if (properties.contains("sortnumber")) {
				setSortNumber(orgParam, structureObj);
			}
		}

		getParentIdByYzjParentOrg(unknownParentMap);
		OrgUnitServiceHelper.update(updateOrgParamList);
		feedbackOperationResult(reportMap, null, updateOrgParamList);
	}

	/**
	 * Reuses or creates the view entry for the parameter's duty and copies the current parent ID
	 * into it, so callers set the parent first. Sort code and sort number are copied from the
	 * backup row into the view's property map.
	 */
	private void setSortNumber(OrgParam orgParam, DynamicObject yzjStructure) {
		TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap() == null ? new TreeMap<>()
				: orgParam.getMultiViewMap();
		orgParam.setMultiViewMap(multiViewMap);
		OrgDutyView orgDutyView = multiViewMap.computeIfAbsent(orgParam.getDuty(), v -> new OrgDutyView());
		orgDutyView.setParentId(orgParam.getParentId());
		Map<String, Object> propertyMap = orgDutyView.getPropertyMap() == null ? new HashMap<>(4)
				: orgDutyView.getPropertyMap();
		orgDutyView.setPropertyMap(propertyMap);

		propertyMap.put("sortcode", yzjStructure.getString("sortcode"));
		propertyMap.put("sortnumber", yzjStructure.getLong("sortnumber"));
	}

	/**
	 * 解冻
	 * 
	 * @param unFreezeObj
	 * @return
	 */
	private boolean unFreeze(SyncInnerObject unFreezeObj) {
		// Splits the IDs by current state. Organisations whose structure row in view 1 is already
		// not frozen get a plain update, and the rest are unfrozen. Both groups are reported
		// against the ERP-ID keyed report map.
		List<Long> orgIds = unFreezeObj.getInnerList();
		if (Utils.isListEmpty(orgIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.getKDString("OrgSyncOperation_4", "bos-org-formplugin", new Object[0]));

		List<Long> updateOrgIds = new ArrayList<>(orgIds.size());
		QFilter viewFilter = new QFilter("view", "=", 1L);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		QFilter[] filters = new QFilter[] { viewFilter, orgFilter, freezeFilter };
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgSyncOperation.unFreeze", "bos_org_structure", "org",
				filters, "")) {
			for (Row row : dataSet) {
				updateOrgIds.add(row.getLong("org"));
			}
		}

		List<OrgParam> unfreezeOrgParamList = new ArrayList<>(orgIds.size());
		List<OrgParam> updateOrgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			// The inner map always has this key, because the classifying loop adds each ERP ID to
			// the list and the map together.
			orgParam.setYzjOrgId(unFreezeObj.getInnerMap().get(orgId).getString("yzjdataid"));
			if (updateOrgIds.contains(orgId)) {
				updateOrgParamList.add(orgParam);
			} else {
				unfreezeOrgParamList.add(orgParam);
			}
		}
		if (!updateOrgParamList.isEmpty()) {
			OrgUnitServiceHelper.update(updateOrgParamList);
			feedbackOperationResult(null, unFreezeObj.getInnerMap(), updateOrgParamList);
		}
		if (!unfreezeOrgParamList.isEmpty()) {
			OrgUnitServiceHelper.unFreeze(unfreezeOrgParamList);
			feedbackOperationResult(null, unFreezeObj.getInnerMap(), unfreezeOrgParamList);
		}
		return true;
	}

	/**
	 * 冻结
	 * 
	 * @param freezeObj
	 * @return
	 */
	private boolean freeze(SyncInnerObject freezeObj) {
		// Builds one parameter per ERP ID, marked as a cloud-driven sync, and freezes them in one
		// call. Failures reset their reports by ERP ID.
		List<Long> orgIds = freezeObj.getInnerList();
		if (Utils.isListEmpty(orgIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.getKDString("OrgSyncOperation_3", "bos-org-formplugin", new Object[0]));

		List<OrgParam> orgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			orgParam.setYzjSync(true);
			orgParamList.add(orgParam);
		}
		OrgUnitServiceHelper.freeze(orgParamList);
		feedbackOperationResult(null, freezeObj.getInnerMap(), orgParamList);
		return true;
	}

	private DynamicObject[] getReport(List<Long> reportIds) {
		// Loads full report objects with their entries, because the classifying loop and
		// feedbackOperationResult write status and description back onto them.
		String selectFields = "id,syncobject,yzjdataid,erpdataid,entryentity.yzjvalue,entryentity.erpvalue,status,modifier,modifytime,"
				+ "entryentity.operation,entryentity.property,entryentity.description";
		QFilter idFilter = new QFilter("id", "in", reportIds);
		QFilter taskFilter = new QFilter("task", "=", this.taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "org");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
		QFilter[] filters = new QFilter[] { idFilter, taskFilter, typeFilter, statusFilter };
		return BusinessDataServiceHelper.load("bos_yzj_syncreport",
				selectFields, filters);
	}

	/**
	 * 根据云之家父组织ID获取父组织数据，并填充父组织ID至对应的组织参数中
	 * 
	 * @param unknownParentMap 云之家父组织ID:组织参数
	 */
	private void getParentIdByYzjParentOrg(Map<String, List<OrgParam>> unknownParentMap) {
		// Resolves parents that were not in idMap by matching bos_org records on their cloud
		// organisation ID. Parameters with no match keep the parent they already had.
		if (unknownParentMap.isEmpty()) {
			return;
		}

		QFilter yzjOrgFilter = new QFilter("fyzjorgid", "in", unknownParentMap.keySet());
		QFilter[] filters = new QFilter[] { yzjOrgFilter };
		Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,fyzjorgid",
				filters);
		if (CollectionUtils.isEmpty(orgObjMap)) {
			return;
		}
		for (Map.Entry<Object, DynamicObject> entry : orgObjMap.entrySet()) {
			DynamicObject orgObj = entry.getValue();
			for (OrgParam orgParam : unknownParentMap.getOrDefault(orgObj.getString("fyzjorgid"), new ArrayList<>())) {
				orgParam.setParentId(orgObj.getLong("id"));
				TreeMap<String, OrgDutyView> multiViewMap = orgParam.getMultiViewMap();
				if (multiViewMap == null) {
					continue;
				}
				// Keeps the duty view's parent in line with the parameter's parent when setSortNumber
				// has already created that view.
				OrgDutyView orgDutyView = multiViewMap.get(orgParam.getDuty());
				if (orgDutyView != null) {
					orgDutyView.setParentId(orgParam.getParentId());
				}
			}
		}
	}

	private void putUpdateOrgParamMap(Map<String, OrgParam> updateOrgParamMap, long erpDataId, String yzjDataId) {
		// Move and edit entries of the same cloud organisation share one parameter, so update sees
		// a single record per organisation.
		OrgParam orgParam = updateOrgParamMap.computeIfAbsent(yzjDataId, v -> new OrgParam());
		orgParam.setId(erpDataId);
		orgParam.setYzjOrgId(yzjDataId);
		orgParam.setDuty("01");
	}

	/**
	 * 根据云之家组织数据获取苍穹组织数据
	 * 
	 * @param yzjOrgIds
	 * @param orgIdMap
	 */
	private void getErpOrgDataById(List<String> yzjOrgIds, Map<String, Long> orgIdMap) {
		// Reads structure rows in duty view "01" ordered by level. For a cloud ID already in the
		// map, frozen rows are skipped, so a frozen organisation does not replace a mapping taken
		// from a report or an earlier row.
		String selectFields = "id,org,yzjorgid,isfreeze";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter idFilter = new QFilter("yzjorgid", "in", yzjOrgIds);
		QFilter[] filters = new QFilter[] { viewFilter, idFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure",
				selectFields, filters, "level");

		if (Utils.isListEmpty(orgCol)) {
			return;
		}

		for (DynamicObject org : orgCol) {
			String yzjOrgId = org.getString("yzjorgid");
			if (orgIdMap.containsKey(yzjOrgId) && org.getBoolean("isfreeze")) {
				continue;
			}
			orgIdMap.put(yzjOrgId, org.getLong("org"));
		}
	}

	/**
	 * 根据同步对象ID查询云之家备份的组织数据，按层级归类<br>
	 * 同时收集云之家父组织ID
	 */
	private int getYzjOrgDataById(List<String> yzjDataIds, TreeMap<Integer, Map<String, DynamicObject>> orgLevelMap,
			List<String> parentIds) {
		// Groups the backup rows into a map per level and collects every cloud parent ID, which
		// may include blank ones. It returns the total row count, which add uses as the number of
		// new IDs and codes to generate.
		DynamicObjectCollection yzjOrgCol = getYzjOrgDataById(yzjDataIds);
		if (Utils.isListEmpty(yzjOrgCol)) {
			return 0;
		}
		for (DynamicObject org : yzjOrgCol) {
			int level = org.getInt("level");
			Map<String, DynamicObject> orgMap = orgLevelMap.get(level);
			if (orgMap == null) {
				orgMap = new HashMap<>();
			}
			orgMap.put(org.getString("yzjorgid"), org);
			orgLevelMap.put(level, orgMap);
			parentIds.add(org.getString("yzjparentorgid"));
		}

		return yzjOrgCol.size();
	}

	/**
	 * 根据同步对象ID查询云之家备份的组织数据
	 * 
	 * @param yzjDataIds 云之家组织ID清单
	 * @return
	 */
	private DynamicObjectCollection getYzjOrgDataById(List<String> yzjDataIds) {
		// Reads the backup rows saved for this task with backup type "cloud-hub", ordered by
		// level. These rows are the source of names, parents and sort values for add and update.
		String selectFields = "id,org,org.name name,org.number number,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,"
				+ "sortcode,sortnumber,isfreeze,sealuptime,modifier,modifytime";
		QFilter taskFilter = new QFilter("org.task", "=", this.taskId);
		QFilter idFilter = new QFilter("yzjorgid", "in", yzjDataIds);
		QFilter backTypeFilter = new QFilter("org.backuptype", "=", "cloud-hub");
		QFilter[] filters = new QFilter[] { taskFilter, idFilter, backTypeFilter };
		return QueryServiceHelper.query("bos_yzj_orgstructure",
				selectFields, filters, "level");
	}

	/**
	 * 反馈操作结果
	 *
	 * @param yzjOrgIdReportMap 云之家组织ID:同步报告单据对象
	 * @param erpOrgIdReportMap 苍穹组织ID:同步报告单据对象
	 * @param orgParamList 操作结果
	 * 
	 */
	private void feedbackOperationResult(Map<String, DynamicObject> yzjOrgIdReportMap,
			Map<Long, DynamicObject> erpOrgIdReportMap, List<OrgParam> orgParamList) {
		// Callers pass exactly one non-null map: the cloud-ID map for add and update, the ERP-ID
		// map for unfreeze and freeze. If the first map is null, the second one is dereferenced.
		for (OrgParam orgParam : orgParamList) {
			if (orgParam.isSuccess())
				continue;

			DynamicObject report = yzjOrgIdReportMap != null ? yzjOrgIdReportMap.get(orgParam.getYzjOrgId())
					: erpOrgIdReportMap.get(orgParam.getId());

			if (report == null)
				continue;

			// A failed report goes back to status 0 so a later run picks it up again. Only its
			// first entry receives the message, trimmed by fieldLengthLimit.
			report.set("status", 0);
			DynamicObjectCollection reportEntryCol = report.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(reportEntryCol))
				continue;

			DynamicObject reportEntryObj = reportEntryCol.get(0);
			if (orgParam.getMsg() == null)
				continue;

			reportEntryObj.set("description", YzjSyncImplUtils.fieldLengthLimit(orgParam.getMsg()));
		}
	}
}
