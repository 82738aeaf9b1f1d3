/*
 * Copies organization data into the backup entities bos_yzj_org and bos_yzj_orgstructure, tagged
 * with a task id and a backup type, from two sources. saveYzjData takes cloud-hub departments
 * grouped by level and works out each one's full name, parent, long number and leaf flag. It
 * reports departments whose parent is missing, saves both backups, then rewrites org ids from the
 * bridge map. The ERP path pages through view 1 bos_org_structure rows and saves org backups with
 * new ids before the structure backups that point at those ids.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncReport;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.DifferenceType;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织同步备份
 *
 */
public class OrgSyncBackup {
	
	private static final Log log = LogFactory.getLog(OrgSyncBackup.class);
	
	/**
	 * 保存云之家中的组织数据
	 * @param taskId		 	任务id
	 * @param yzjRootName 		云之家根组织名称
	 * @param levelMap  		根据层级划分的组织map
	 * @param parentList		非叶子的组织列表
	 */
	public static boolean saveYzjData(long taskId, String yzjRootName, TreeMap<Integer, Map<String, Map<String, Object>>> levelMap,
			List<String> parentList) {
		
		// Every path that returns gives true, so the result carries no success information.
		log.debug("开始备份云之家组织数据");
		
		// 组织数据为空，不处理
		if(CollectionUtils.isEmpty(levelMap)) {
			return true;
		}
		
		// A null list of non-leaf ids is treated as empty, which marks every department as a leaf
		// (isleaf 1).
		if(parentList == null) {
			parentList = new ArrayList<>(0);
		}
		
		List<DynamicObject> orgList = new ArrayList<>();
		List<DynamicObject> orgStructureList = new ArrayList<>();
		long userId = RequestContext.get().getCurrUserId();
		Date time = new Date();
		// Keyed by cloud-hub id and filled as departments are visited. Because levelMap is a
		// TreeMap walked in ascending level order, a parent with a smaller level number is already
		// present when its children are reached.
		Map<String, Map<String, Object>> parentMap = new HashMap<>();
		// 找不到上级组织的组织数据
		List<Map<String, Object>> noParentList = new ArrayList<>();
		String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
		// rootOrgId serves both as the fallback parent of orphaned departments and as the org id
		// of level 1 backup records.
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		Map<String, Object> parentDataMap;
		String parentLongnumber,longnumber;
		for(Entry<Integer, Map<String, Map<String, Object>>> levelEntry : levelMap.entrySet()) {
			int level = levelEntry.getKey();
			Map<String, Map<String, Object>> yzjOrgMap = levelEntry.getValue();
			for(Entry<String, Map<String, Object>> orgEntry : yzjOrgMap.entrySet()) {
				Map<String, Object> dataMap = orgEntry.getValue();
				String yzjOrgId = dataMap.get("id").toString();
				parentMap.put(yzjOrgId, dataMap);
				String yzjDepartment = dataMap.getOrDefault("department", "").toString();
				// Level 1 entries get no parent or long number here; those keys keep whatever
				// values the incoming map already had.
				if(level == 1) {
					// 一级组织数据特殊处理 （不需要加上根组织名称）
					dataMap.put("fullname", yzjDepartment);
				} else {
					String parentId = dataMap.getOrDefault("parentId", "").toString();
					// Example: root name "R", separator "_" and department "A\B" give the full
					// name "R_A_B", since backslashes inside the department path are also turned
					// into the separator.
					String erpDepartment = (yzjRootName + fullNameSep + yzjDepartment).replace("\\", fullNameSep);
					dataMap.put("fullname", erpDepartment);
					parentDataMap = parentMap.get(parentId);
					// A department whose parentId has not been seen yet is attached to the root
					// organization and uses its own number as long number. It is also collected
					// for a manual-handling report.
					if(parentDataMap == null) {
						dataMap.put("parent", rootOrgId);
						dataMap.put("longnumber", dataMap.get("number").toString());
						noParentList.add(dataMap);
					} else {
						dataMap.put("parent", parentDataMap.get("org"));
						parentLongnumber = parentDataMap.get("longnumber").toString();
						// Long numbers join the parent's long number and this number with "!",
						// e.g. parent "01" and number "0102" give "01!0102".
						longnumber = parentLongnumber + "!" + dataMap.get("number");
						dataMap.put("longnumber", longnumber);
					}
				}
				// isleaf is 0 when the id appears in parentList and 1 otherwise; List.contains
				// makes this a linear scan per department.
				if(parentList.contains(yzjOrgId)) {
					dataMap.put("isleaf", 0);
				} else {
					dataMap.put("isleaf", 1);
				}
				// genOrg and genOrgStructure read the keys set above (fullname, parent,
				// longnumber, isleaf), so they must run after those steps.
				DynamicObject orgObj = genOrg(taskId, dataMap, userId, time);
				// Only the backup org record is switched; dataMap keeps its own org value, which
				// the structure record and the children's parent field still read.
				if(level == 1) {
					// ERP 根组织更换为标准根组织
					orgObj.set("org", rootOrgId);
				}
				orgList.add(orgObj);
				orgStructureList.add(genOrgStructure(dataMap, userId, time));
			}
		}

		// 保存同步报告
		saveNoParentReport(taskId, noParentList);
		
		// 保存组织备份
		SaveServiceHelper.save(orgList.toArray(new DynamicObject[orgList.size()]));
		
		// 保存组织架构备份
		SaveServiceHelper.save(orgStructureList.toArray(new DynamicObject[orgStructureList.size()]));
		
		// 将云之家组织桥接表中新增的 id 更新到备份中
		updateOrg(taskId, "cloud-hub");
		
		return true;
	}
	
	/**
	 * Builds one report per orphaned department with status 3 and a single entry on property
	 * yzjparentorgid, whose cloud-hub value is the derived full name. An empty list writes
	 * nothing.
	 */
	private static void saveNoParentReport(long taskId, List<Map<String, Object>> yzjOrgList) {
		
		if(Utils.isListEmpty(yzjOrgList)) {
			return;
		}
		
		List<SyncReport> reportList = new ArrayList<>(yzjOrgList.size());
		
		for(Map<String, Object> orgMap : yzjOrgList) {
			
			SyncReport report = new SyncReport();
			report.setTaskId(taskId);
			report.setStatus(3);
			report.setDataType(DifferenceType.ORG.getKey());
			report.setSyncObject(orgMap.get("name").toString());
			report.setYzjDataId(orgMap.get("id").toString());
			
			List<SyncReportEntry> entryList = report.getEntryList();

			SyncReportEntry reportEntry = new SyncReportEntry();
			reportEntry.setOperation("manual");
			reportEntry.setProperty("yzjparentorgid");
			reportEntry.setYzjValue(orgMap.get("fullname").toString());
			reportEntry.setNote(OrgMessage.getMessage("M00055"));
			entryList.add(reportEntry);
			reportList.add(report);
		}
		
		YzjSyncReport.add(reportList);
		
	}
	
	private static DynamicObject genOrg(long taskId, Map<String, Object> dataMap, long userId, Date time) {
		
		// The id is taken from the map's "org" value rather than generated. backuptype is fixed to
		// "cloud-hub", the same value updateOrg later filters on.
		DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_org");
		
		orgObj.set("id", dataMap.get("org"));
		orgObj.set("task", taskId);
		orgObj.set("backuptype", "cloud-hub");
		orgObj.set("number", dataMap.get("number"));
		orgObj.set("name", dataMap.get("name"));
		orgObj.set("fyzjorgid", dataMap.get("id"));
		orgObj.set("creator", userId);
		orgObj.set("createtime", time);
		orgObj.set("enable", 1);
		orgObj.set("status", "C");
		
		return orgObj;
	}
	
	private static DynamicObject genOrgStructure(Map<String, Object> dataMap, long userId, Date time) {
		
		DynamicObject orgStructure = BusinessDataServiceHelper.newDynamicObject("bos_yzj_orgstructure");
		// Always view 1, the same view the ERP path filters bos_org_structure on.
		orgStructure.set("view", 1L);
		orgStructure.set("org", dataMap.get("org"));
		orgStructure.set("yzjorgid", dataMap.get("id"));
		orgStructure.set("parent", dataMap.get("parent"));
		orgStructure.set("yzjparentorgid", dataMap.get("parentId"));
		orgStructure.set("level", dataMap.get("level"));
		orgStructure.set("longnumber", dataMap.get("longnumber"));
		orgStructure.set("fullname", dataMap.get("fullname"));
		
		Object weights = dataMap.get("weights");
		if(StringUtils.isNotBlank(weights)) {
			// Minus signs are stripped before use: "-0012" becomes "0012", is stored as sortcode
			// (10 characters or fewer) and parses to sortnumber 12. A longer value can still get a
			// sortnumber; a non-numeric one gets no sortnumber and is logged.
			weights = weights.toString().replace("-", "");
			if(weights.toString().length() <= 10) {
				orgStructure.set("sortcode", weights);
			} 
			try {
				long sortNumber = Long.parseLong(weights.toString());
				orgStructure.set("sortnumber", sortNumber);
			} catch(NumberFormatException e) {
				log.info("OrgSyncBackup:weights can not parse to Long,", e.getMessage());
			}
		}
		
		orgStructure.set("isleaf", dataMap.get("isleaf"));
		
		orgStructure.set("creator", userId);
		orgStructure.set("createtime", time);
		orgStructure.set("enable", 1);
		orgStructure.set("status", "C");
		
		return orgStructure;
	}
	
	/**
	 * 更新云之家备份数据中的组织数据
	 * @param taskId
	 */
	private static void updateOrg(long taskId, String syncBackupType) {
		
		// Maps cloud-hub ids to org ids; with no entries the backups keep the org ids set in
		// genOrg.
		Map<String, Long> orgIdMap = YzjSyncImplUtils.getOrgIdMap();
		if(orgIdMap == null || orgIdMap.isEmpty()) {
			return;
		}
		
		String selectFields = "id,org,fyzjorgid";
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
		QFilter[] filters = {taskFilter, typeFilter};
		DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_yzj_org", selectFields, filters);
		if(orgArr == null || orgArr.length == 0) {
			log.debug("无组织信息");
			return;
		}
		
		Long orgId;
		for(DynamicObject org : orgArr) {
			// Backups whose cloud-hub id has no entry in the map keep their org value but are
			// saved again with the rest.
			orgId = orgIdMap.get(org.getString("fyzjorgid"));
			if(orgId != null) {
				org.set("org", orgId);
			}
		}
		
		SaveServiceHelper.save(orgArr);
	}
	
	/**
	 * 保存ERP中组织数据（根据同步组织ID过滤）
	 * @param taskId		任务id
	 * @param syncBackupType	备份类型
	 * @param orgIds			同步的ERP组织id列表
	 */
	public static boolean saveErpDataById(long taskId, String syncBackupType, List<Long> orgIds) {
		// An empty id list skips both the delete and the backup.
		if(Utils.isListEmpty(orgIds)) {
			return true;
		}
		
		// 删除旧的备份数据
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
		QFilter idFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = {taskFilter, typeFilter, idFilter};
		// Old backups of these orgs for this task and type are deleted first, so rerunning does
		// not duplicate them. The same idFilter then restricts the bos_org_structure query through
		// its org field.
		DeleteServiceHelper.delete("bos_yzj_org", filters);

		// 备份数据
		return saveErpDataByFilter(taskId, syncBackupType, idFilter);
	}
	
	/**
	 * 保存ERP中的组织数据
	 * @param taskId		任务id
	 * @param syncBackupType	备份类型
	 * @param otherFilter 其他过滤参数
	 */
	public static boolean saveErpDataByFilter(long taskId, String syncBackupType, QFilter otherFilter) {
		
		// Only view 1 structures are backed up; otherFilter, when given, is combined with AND.
		QFilter viewFilter = new QFilter("view", "=", 1L);
		if (otherFilter != null) {
			viewFilter.and(otherFilter);
		}
		QFilter[] filters = {viewFilter};
		ORM orm = ORM.create();
		Set<Long> structureIds = new HashSet<>(1000);
		int from = 0;
		final int length = 1000;
		// 分批进行备份
		while (true) {
			// Each page reads only ids, ordered by long number, skipping from rows and taking up
			// to 1000; the query name carries the offset so each page is named distinctly.
			try (DataSet dataSet = orm.queryDataSet("OrgSyncBackup.saveErpDataByFilter" + from, "bos_org_structure", "id", filters, "longnumber", from, length);) {
				for (Row row : dataSet) {
					structureIds.add(row.getLong("id"));
				}
				saveErpDataByFilter(taskId, syncBackupType, structureIds);
				// A page smaller than 1000 ends the loop. When the total is an exact multiple of
				// 1000, one more empty page is read and passed on before stopping.
				if (structureIds.size() < length) {
					break;
				}
				// The set is reused across pages, so it is cleared only after its ids have been
				// backed up.
				structureIds.clear();
				from = from + length;
			}
		}
		return true;
	}
	
	/**
	 * 保存ERP中组织数据
	 * @param taskId	任务id
	 * @param syncBackupType	备份类型
	 * @param structureIds	组织架构id
	 */
	private static void saveErpDataByFilter(long taskId, String syncBackupType, Set<Long> structureIds) {
		
		//查询组织
		String selectFields = "id,view,org,org.number number,org.name name,org.enable enable,parent,org.fyzjorgid fyzjorgid,level,longnumber,"
				 + "fullname,isleaf,yzjorgid,yzjparentorgid,isfreeze,sealuptime,sortcode,sortnumber";
		QFilter[] filters = { new QFilter("id", "in", structureIds) };
		// The same ids are reloaded with every field the backups need, including org.number and
		// org.name read through the org reference under aliases.
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters, "longnumber");
		
		if(Utils.isListEmpty(orgCol)) {
			return;
		}
		
		// 组织id映射map
		Map<Long,Long> orgIdMap = new HashMap<Long,Long>(orgCol.size());
		
		//ERP组织保存到备份组织
		saveOrg(taskId, syncBackupType, orgCol, orgIdMap);
		
		//ERP组织架构保存到备份组织架构
		saveOrgStructure(orgCol, orgIdMap);
	}
	
	/**
	 * ERP组织保存备份组织
	 * @param taskId		任务id
	 * @param syncBackupType	备份类型
	 * @param orgCol		组织集合
	 * @param orgIdMap      组织id映射map
	 */
	private static void saveOrg(long taskId, String syncBackupType, DynamicObjectCollection orgCol,
			Map<Long,Long> orgIdMap) {
		        
		// Fills orgIdMap from each ERP org id to a newly generated backup id; saveOrgStructure
		// reads that map, so saveOrg must run first.
		int index = 0;
		int count = orgCol.size();
		DynamicObject[] backupObjArr = new DynamicObject[count];
		DynamicObject backupObj;
		
		//当前用户id
		long userId = RequestContext.get().getCurrUserId();
		Date time = new Date();
		
		//生成新的id
		long[] orgIdArr = ORM.create().genLongIds("bos_org", count);
		// The backup's own id comes from genLongIds for bos_org, one per row, while its org field
		// keeps the ERP org id; that pair is what orgIdMap records.
		int idIndex = 0;
		long id;
		for(DynamicObject org : orgCol) {
			backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_org");
			// Fields are copied from the query row first, so the explicit sets below override
			// copied values such as id and enable.
			DynamicObjectUtils.copy(org, backupObj);
			id = orgIdArr[idIndex++];
			orgIdMap.put(org.getLong("org"), id);
			backupObj.set("id", id);
			backupObj.set("task", taskId);
			backupObj.set("backuptype", syncBackupType);
			backupObj.set("org", org.getLong("org"));
			backupObj.set("creator", userId);
			backupObj.set("createtime", time);
			backupObj.set("enable", "1");
			backupObj.set("status", "C");
			backupObjArr[index++] = backupObj;
		}
		
		SaveServiceHelper.save(backupObjArr);
	}
	
	/**
	 * ERP组织架构保存备份组织架构
	 * @param orgCol		组织集合
	 * @param orgIdMap      组织id映射map
	 */
	private static void saveOrgStructure(DynamicObjectCollection orgCol, Map<Long,Long> orgIdMap) {
		
		int index = 0;
		DynamicObject[] backupObjArr = new DynamicObject[orgCol.size()];
		DynamicObject backupObj;
		
		for(DynamicObject org : orgCol) {
			backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_orgstructure");
			DynamicObjectUtils.copy(org, backupObj);
			// Both org and parent are translated to backup ids; a parent outside this page or
			// outside the selection has no map entry and becomes null.
			backupObj.set("org", orgIdMap.get(org.getLong("org")));
			backupObj.set("parent", orgIdMap.get(org.getLong("parent")));
			backupObj.set("enable", "1");
			backupObj.set("status", "C");
			backupObjArr[index++] = backupObj;
		}
		
		SaveServiceHelper.save(backupObjArr);
	}
	
}
