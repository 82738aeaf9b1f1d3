/*
 * Shows one sync report record as a side-by-side comparison in four entry grids (cloud-hub,
 * before, after, current), each listing the same property rows for an organization or a user. On
 * new data the plugin lifts the grid height limits, reads the report id from the form's custom
 * parameters, loads the report, and branches on its data type. Each branch builds an ordered
 * CompareRule list and derives query fields and filters from the report's ids and operation. It
 * then fills the backup grids from the task's backup tables and the current grid from live ERP
 * tables, and colours the changed rows. Cells are compared by row index: the cloud-hub grid is
 * filled first and stores each value in a shared map, and every later grid compares against that
 * map and adds differing indexes to a shared mark list.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncUtils;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.OrgCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The plugin keeps no state of its own beyond the four grids; the baseline map and mark list live
 * in locals of showOrg or showUser and are handed down through every helper.
 */
public class YzjSyncDataComparePlugin extends AbstractFormPlugin {

	/**
	 * 分隔行的颜色
	 */
	public static final String SPLIT_COLOR = "#E2E7EF";

	/**
	 * 变更行的背景颜色
	 */
	public static final String BACK_COLOR = "#FFB5B5";
    
    /**
     * This is the only entry point: it lifts the height limits and then fills all four grids.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setStyle();
        showData();
    }
    
    /**
     * 取消高度的限制
     */
    private void setStyle() {
        // Each of the four grid controls gets heightLimit set to false from the same one-entry
        // map. Any failure is swallowed, so a styling problem never stops the data from showing.
        try {
            Map<String, Object> map = new HashMap<>(1);
            map.put("heightLimit", Boolean.FALSE);
            getView().updateControlMetadata("cloud-hub", map);
            getView().updateControlMetadata("before", map);
            getView().updateControlMetadata("after", map);
            getView().updateControlMetadata("current", map);
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * 显示数据
     */
    private void showData() {
        // The report id must arrive as a Long custom parameter; any other type, or a missing
        // value, leaves every grid empty.
        Object customId = this.getView().getFormShowParameter().getCustomParam("id");
        if (!(customId instanceof Long)) {
            return;
        }
        long reportId = (Long) customId;
        // Selecting entry fields with aliases flattens the result to one row per report entry,
        // each repeating header fields such as task, datatype and the two ids.
        String selectFields = "id,task,datatype,yzjdataid,erpdataid,entryentity.operation operation,entryentity.property property"
        		+ ",entryentity.yzjvalue yzjvalue,status";
        QFilter idFilter = new QFilter("id","=",reportId);
        QFilter[] filters = {idFilter};
        DynamicObjectCollection reportCol = QueryServiceHelper.query("bos_yzj_syncreport", selectFields, filters);
        if (Utils.isListEmpty(reportCol)) {
            return;
        }
        List<String> propertyList = new ArrayList<>(reportCol.size());
        DynamicObject reportObj = null;
        boolean isAutomatic = false; 
        // After the loop, reportObj and isAutomatic come from the last row, while propertyList
        // collects the property of every row. The operation, property and yzjvalue read later from
        // reportObj therefore belong to the last entry.
        for (DynamicObject entityObj : reportCol) {
        	isAutomatic = entityObj.getBoolean("status");
        	reportObj = entityObj;
        	propertyList.add(entityObj.getString("property"));
        }
        if (reportObj == null) {
        	return;
        }
        // Only "org" and "user" are handled; any other data type shows nothing.
        String dataType = reportObj.getString("datatype");
        if ("org".equals(dataType)) {
        	showOrg(reportObj, propertyList, isAutomatic);
        } else if ("user".equals(dataType)) {
        	showUser(reportObj, propertyList, isAutomatic);
        }
    }
    
    /**
     * 显示组织数据
     */
    private void showOrg(DynamicObject reportObj, List<String> propertyList, boolean isAutomatic) {
    	// erpdataid is stored as text. A blank value means no ERP org and is kept as 0, while a
    	// non-numeric value makes Long.valueOf throw NumberFormatException.
    	String yzjOrgId = reportObj.getString("yzjdataid");
    	Long orgId = 0L;
    	String erpDataId = reportObj.getString("erpdataid");
        if (StringUtils.isNotBlank(erpDataId)) {
        	orgId = Long.valueOf(erpDataId);
        }
        // Rule order fixes the row order of every grid: id, ERP org id, the configured org rules,
        // then enable. Because differences are found by row index, all four grids must be filled
        // from this same list.
        List<CompareRule> proList = new ArrayList<>();
        CompareRule id = new CompareRule("id","id",
        		ResManager.getKDString("YzjSyncDataComparePlugin_0", "bos-org-formplugin", new Object[0]));
        proList.add(id);
        CompareRule erporgid = new CompareRule("erporgid","erporgid",
        		ResManager.getKDString("YzjSyncDataComparePlugin_1", "bos-org-formplugin", new Object[0]));
        proList.add(erporgid);
        proList.addAll(OrgCompareRuleSingleton.getInstance().refreshRules());
        CompareRule enable = new CompareRule("status","enable",
        		ResManager.getKDString("YzjSyncDataComparePlugin_2", "bos-org-formplugin", new Object[0]));
        proList.add(enable);
        String selectFields = getOrgFields(proList);
        QFilter idFilter = null;
        QFilter curIdFilter = null;
        String operation = reportObj.getString("operation");
        // With no cloud-hub org id, the ERP org id is the only key. The backup table reaches it
        // through org.org.id for a freeze and through org otherwise. An orgId of 0 becomes an
        // in-filter over an empty list rather than an equality test on 0. The current filter
        // always uses org, the field of bos_org_structure.
        if (StringUtils.isBlank(yzjOrgId)) {
        	if ("freeze".equals(operation)) {
        		if (orgId == 0L) {
        			idFilter = new QFilter("org.org.id", "in", Collections.EMPTY_LIST);
        		} else {
        			idFilter = new QFilter("org.org.id", "=", orgId);
        		}
        	} else {
        		if (orgId == 0L) {
        			idFilter = new QFilter("org", "in", Collections.EMPTY_LIST);
        		} else {
        			idFilter = new QFilter("org", "=", orgId);
        		}
        	}
        	if (orgId == 0L) {
        		curIdFilter = new QFilter("org", "in", Collections.EMPTY_LIST);
    		} else {
    			curIdFilter = new QFilter("org", "=", orgId);
    		}
        } else {
        	// With a cloud-hub id, both queries match on it, and a known ERP org id is ORed in, so
        	// a record found by either key is shown.
        	idFilter = new QFilter("yzjorgid","=",yzjOrgId);
        	curIdFilter = new QFilter("yzjorgid","=",yzjOrgId);
        	if (orgId != 0L) {
        		idFilter = idFilter.or(new QFilter("org.org.id","=",orgId));
        		curIdFilter = curIdFilter.or(new QFilter("org","=",orgId));
        	}
        }
        String fullnameFilter = "";
        long taskId = reportObj.getLong("task");
        // For unfreeze, rows whose fullname equals the report's yzjvalue also match. For an edit
        // whose properties include yzjorgid, the fullname recorded for this yzjorgid in the task's
        // cloud-hub backup is ORed in; when none exists, getOrgFullname returns "" and the filter
        // compares fullname with an empty string.
        if ("unfreeze".equals(operation)) {
        	String fullname = reportObj.getString("yzjvalue");
        	idFilter = idFilter.or(new QFilter("fullname","=",fullname));
            curIdFilter = curIdFilter.or(new QFilter("fullname","=",fullname));
        } else if ("edit".equals(operation)) {
        	if (propertyList.contains("yzjorgid")) {
        		fullnameFilter = getOrgFullname(taskId, yzjOrgId);
            	idFilter = idFilter.or(new QFilter("fullname","=",fullnameFilter));
                curIdFilter = curIdFilter.or(new QFilter("fullname","=",fullnameFilter));
        	}
        } else if ("move".equals(operation)) {
        	propertyList.add("fullname");
        } 
        Map<Integer, String> yzjDataMap = new HashMap<>();
        List<Integer> markList = new ArrayList<>();
        // 备份数据
        showBackupOrg(taskId, selectFields, idFilter, proList, markList, isAutomatic, yzjDataMap);
        // ERP当前数据
        showCurrentOrg(selectFields, curIdFilter, proList, markList, yzjDataMap);
        // 变更行背景色
        updateEntryGridBackColor("cloud-hub", markList, BACK_COLOR);
        // One shared markList is applied to all four grids, so a row that differs in any grid is
        // highlighted at the same index in every grid.
        updateEntryGridBackColor("before", markList, BACK_COLOR);
        updateEntryGridBackColor("after", markList, BACK_COLOR);
        updateEntryGridBackColor("current", markList, BACK_COLOR);
    }
        
    /**
     * 获取组织的FULLNAME
     * @param taskId
     * @param yzjOrgId
     * @return
     */
    private String getOrgFullname(long taskId, String yzjOrgId) {
    	// Finds this task's cloud-hub backup row for the given yzjorgid and returns its fullname.
    	// With several matches the first row wins; with none the result is an empty string.
    	QFilter taskFilter = new QFilter("org.task","=",taskId);
    	QFilter backuptypeFilter = new QFilter("org.backuptype","=","cloud-hub");
		QFilter idFilter = new QFilter("yzjorgid","=",yzjOrgId);
        QFilter[] filters = {taskFilter, idFilter, backuptypeFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_yzj_orgstructure", "fullname", filters);
		if (Utils.isListEmpty(orgCol)) {
			return "";
		}
		return orgCol.get(0).getString("fullname");
    }
    
    /**
     * 显示组织备份的数据
     * @param taskId
     * @param selectFields
     * @param idFilter
     * @param proList
     * @param markList
     * @param isAutomatic
     * @param yzjDataMap
     */
    private void showBackupOrg(long taskId, String selectFields, QFilter idFilter, List<CompareRule> proList, 
    		List<Integer> markList, boolean isAutomatic, Map<Integer, String> yzjDataMap) {
		// The extra fields give each backup row its backup type, plus the orgId and erporgid
		// aliases that the id and ERP org id rows display.
		selectFields = selectFields + ",org,org.backuptype backuptype,org.id orgId,org.org.id erporgid";
		QFilter taskFilter = new QFilter("org.task","=",taskId);
        QFilter[] filters = {idFilter, taskFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_yzj_orgstructure", selectFields, filters);
		// Rows are keyed by backup type. If the filter matches several orgs of one type, the later
		// row replaces the earlier, so each grid shows a single org.
		Map<String, DynamicObject> typeMap = new HashMap<>(3);
		String dataType;
		if (Utils.isListNotEmpty(orgCol)) {
			for (DynamicObject org : orgCol) {
				dataType = org.getString("backuptype");
				typeMap.put(dataType, org);
			}
		} 
		// This runs even when nothing matched, so every backup grid still gets its tip row.
		updateOrgClientData(typeMap, proList, markList, isAutomatic, yzjDataMap);
    }
    
    /**
     * 显示ERP当前数据
     * @param selectFields
     * @param idFilter
     * @param proList
     * @param markList
     * @param yzjDataMap
     */
    private void showCurrentOrg(String selectFields, QFilter idFilter, List<CompareRule> proList, List<Integer> markList, Map<Integer, String> yzjDataMap) {
		// In the live org table both orgId and erporgid alias org.id, so the id row and the ERP
		// org id row show the same value.
		selectFields = selectFields + ",org.id orgId,org.id erporgid";
		// The query is restricted by OrgViewUtils to view "01", and only the first matching row is
		// shown. When nothing matches, the current grid stays empty, with no tip row and no marks.
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter[] filters = {idFilter, viewFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return;
		}
		DynamicObject org = orgCol.get(0);
		updateOrgClientData("current", org, proList, markList, yzjDataMap);
    }
    
    /**
     * 获取查询的字段
     * @param proList
     * @return
     */
    private static String getOrgFields(List<CompareRule> proList) {
    	// Builds the select list from the rules' destination fields. erporgid is skipped because
    	// callers append their own erporgid alias, and name and enable are read from the
    	// referenced org and aliased back. Example: destination fields id, erporgid, name, enable
    	// give "id,org.name name,org.enable enable,status".
    	StringBuilder selectFields = new StringBuilder();
    	String fieldName;
    	for (CompareRule rule : proList) {
    		fieldName = rule.getDestFld();
    		if ("erporgid".equals(fieldName)) {
    			continue;
    		}
    		if ("name".equals(fieldName)) {
    			fieldName = "org.name name";
    		} else if ("enable".equals(fieldName)) {
    			fieldName = "org.enable enable";
    		}
    		selectFields.append(fieldName);
    		selectFields.append(",");
    	}
    	selectFields.append("status");
    	return selectFields.toString();
    }
    
    /**
     * 更新客户端界面上数据
     * @param typeMap
     * @param proList
     * @param markList
     * @param isAutomatic
     * @param yzjDataMap
     */
    private void updateOrgClientData(Map<String, DynamicObject> typeMap, List<CompareRule> proList, 
    		List<Integer> markList, boolean isAutomatic, Map<Integer, String> yzjDataMap) {
    	// 云之家客户端数据
    	updateOrgClientData("cloud-hub", typeMap.get("cloud-hub"), proList, markList, yzjDataMap);
    	// 同步前数据
    	updateOrgClientData("before", typeMap.get("before"), proList, markList, yzjDataMap);
    	// cloud-hub must be filled first, because it stores the baseline values that before, after
    	// and current are compared with. When the report's status flag is false, the after grid
    	// gets a single tip row and takes no part in marking.
    	if (isAutomatic) {
    		// 同步后数据
    		updateOrgClientData("after", typeMap.get("after"), proList, markList, yzjDataMap);
    	} else {
    		String proNameField = "name_after";
    		String proValueField = "value_after";
    		int index = 0;
    		IDataModel model = this.getModel();
    		model.createNewEntryRow("after");
    		model.setValue(proNameField, this.getTipTitle(), index);
    		model.setValue(proValueField, ResManager.getKDString("YzjSyncDataComparePlugin_3", "bos-org-formplugin", new Object[0]), index);
    	}
    }
    
    /**
     * 更新客户端界面上数据
     * @param dataType
     * @param obj
     * @param proList
     * @param markList
     * @param yzjDataMap
     */
    private void updateOrgClientData(String dataType, DynamicObject obj, List<CompareRule> proList, 
    		List<Integer> markList, Map<Integer, String> yzjDataMap) {
    	// Column names follow the grid key; for example, dataType "before" writes name_before and
    	// value_before. A missing record yields one tip row and no marks.
    	String proNameField = "name_" + dataType;
   		String proValueField = "value_" + dataType;
   		int index = 0;
   		IDataModel model = this.getModel();
   		if (obj == null) {
   			model.createNewEntryRow(dataType);
   			model.setValue(proNameField, this.getTipTitle(), index);
   			model.setValue(proValueField, ResManager.getKDString("YzjSyncDataComparePlugin_4", "bos-org-formplugin", new Object[0]), index);
   			return;
   		}
    	String destFld;
		String value;
		boolean isMarkSkip;
		for (CompareRule pro : proList) {
			destFld = pro.getDestFld();
			// When the grid starts empty, the row count equals index at each check. Each rule
			// therefore appends exactly one row, and index points at that new row.
			if (index <= model.getEntryRowCount(dataType)) {
				model.createNewEntryRow(dataType);
			}
        	model.setValue(proNameField, pro.getDesc(), index);
        	value = "";
        	isMarkSkip = false;
        	// The id row reads the orgId alias. The id row and the ERP org id row are shown but
        	// never marked, and an ERP org id of "0" is displayed blank.
        	if ("id".equals(destFld)) {
        		value = UserSyncUtils.getDiffProShowValue(destFld, obj.get("orgId"));
        		isMarkSkip = true;
        	} else {
        		value = UserSyncUtils.getDiffProShowValue(destFld, obj.get(destFld));
        		if ("erporgid".equals(destFld)) {
    				isMarkSkip = true;
    				if ("0".equals(value)) {
    					value = "";
    				}
    			}
        	}
        	model.setValue(proValueField, value, index);
        	if (!isMarkSkip) {
        		addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
        	}
        	index++;
		} 
    }
    
    /**
     * 显示人员数据
     */
    private void showUser(DynamicObject reportObj, List<String> propertyList, boolean isAutomatic) {
    	// Same shape as showOrg, but for users: a blank erpdataid means userId 0, and a
    	// non-numeric value makes Long.valueOf throw.
    	String openId = reportObj.getString("yzjdataid");
    	Long userId = 0L;
    	String erpDataId = reportObj.getString("erpdataid");
        if (StringUtils.isNotBlank(erpDataId)) {
        	userId = Long.valueOf(erpDataId);
        }
        // Row order is id, ERP user id, the configured user rules, sort number, then enable; every
        // user grid lays out these rows before its superior and position blocks.
        List<CompareRule> proList = new ArrayList<>();
        CompareRule id = new CompareRule("id","id",
        		ResManager.getKDString("YzjSyncDataComparePlugin_0", "bos-org-formplugin", new Object[0]));
        proList.add(id);
        CompareRule userIdRule = new CompareRule("userid","userid",
        		ResManager.getKDString("YzjSyncDataComparePlugin_5", "bos-org-formplugin", new Object[0]));
        proList.add(userIdRule);
        proList.addAll(UserCompareRuleSingleton.getInstance().refreshRules());
        CompareRule sortNumber = new CompareRule("sortnumber","sortnumber",
        		ResManager.getKDString("YzjSyncDataComparePlugin_17", "bos-org-formplugin", new Object[0]));
        proList.add(sortNumber);
        CompareRule enable = new CompareRule("status","enable",
        	ResManager.getKDString("YzjSyncDataComparePlugin_2", "bos-org-formplugin", new Object[0]));
        proList.add(enable);
        String selectFields = getUserFields(proList);
        QFilter idFilter;
        QFilter curFilter;
        // Backup rows reference the user through the user field, while bos_user is matched on its
        // own id. With no openId and a known user, a last entry about phone or email also matches
        // backups that hold the cloud-hub value of that property.
        if (StringUtils.isBlank(openId)) {
        	if (userId == 0L) {
        		idFilter = new QFilter("user", "in", Collections.EMPTY_LIST);
	            curFilter = new QFilter("id", "in", Collections.EMPTY_LIST);
	        } else {
	        	idFilter = new QFilter("user", "=", userId);
	            curFilter = new QFilter("id", "=", userId);
	            String propertyName = reportObj.getString("property");
	            if ("phone".equals(propertyName) || "email".equals(propertyName)) {
	            	idFilter = idFilter.or(new QFilter(propertyName, "=", reportObj.get("yzjvalue")));
	            }
	        }
        } else {
        	// With an openId, backups match it or the ERP user. The current grid uses the ERP user
        	// id when it is known, and otherwise the openId.
        	idFilter = new QFilter("useropenid","=",openId);
        	if (userId == 0L) {
        		curFilter = new QFilter("useropenid", "=", openId);
        	} else {
        		idFilter = idFilter.or(new QFilter("user", "=", userId));
    			curFilter = new QFilter("id", "=", userId);
        	}
        }
        String operation = reportObj.getString("operation");
        boolean isIdChanged = false;
        // An edit whose properties include useropenid also matches backups that share the phone
        // (or, failing that, the email) of this openId's cloud-hub backup. When no such record or
        // value exists, the filter is unchanged.
        if ("edit".equals(operation)) {
        	if (propertyList.contains("useropenid")) {
        		isIdChanged =  true;
        	}
        } else if ("enable".equals(operation)) {
        	propertyList.add("enable");
        }
        long taskId = reportObj.getLong("task");
        if (isIdChanged) {
        	QFilter otherKeyFilter = getUserPhoneOrEmailFilter(taskId, openId);
        	if (otherKeyFilter != null) {
        		idFilter = idFilter.or(otherKeyFilter);
        	}
        }
        Map<Integer, String> yzjDataMap = new HashMap<>();
        List<Integer> markList = new ArrayList<>();
        // 备份数据
        showBackupUser(taskId, idFilter, selectFields, proList, markList, isAutomatic, yzjDataMap);
        // ERP当前数据
        showCurrentUser(curFilter, selectFields, proList, markList, yzjDataMap);
        // 变更行背景色
        updateEntryGridBackColor("cloud-hub", markList, BACK_COLOR);
        updateEntryGridBackColor("before", markList, BACK_COLOR);
        updateEntryGridBackColor("after", markList, BACK_COLOR);
        updateEntryGridBackColor("current", markList, BACK_COLOR);
    }
    
    /**
     * 获取人员的手机号码或者邮箱
     * @param taskId
     * @param openId
     * @return
     */
    private QFilter getUserPhoneOrEmailFilter(long taskId, String openId) {
    	// Reads this task's cloud-hub backup of the user with this openId, through the cache.
    	// Phone is preferred over email, and null means no record or both values blank.
    	String selectFields = "phone,email";
    	QFilter taskFilter = new QFilter("task","=",taskId);
		QFilter backuptypeFilter = new QFilter("backuptype","=","cloud-hub");
		QFilter idFilter = new QFilter("useropenid","=",openId);
        QFilter[] filters = {taskFilter, idFilter, backuptypeFilter};
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_yzj_user", selectFields, filters);
		if (userObj != null) {
			String phone = userObj.getString("phone");
			if (StringUtils.isNotBlank(phone)) {
				return new QFilter("phone", "=", phone);
			}
			String email = userObj.getString("email");
			if (StringUtils.isNotBlank(email)) {
				return new QFilter("email", "=", email);
			}
		}
		return null;
    }
    
    /**
     * 显示人员备份数据
     * @param taskId
     * @param idFilter
     * @param selectFields
     * @param proList
     * @param markList
     * @param isAutomatic
     * @param yzjDataMap
     */
    private void showBackupUser(long taskId, QFilter idFilter, String selectFields, List<CompareRule> proList, 
    		List<Integer> markList, boolean isAutomatic, Map<Integer, String> yzjDataMap) {
		// Adds the backup type and the userid alias that the ERP user id row displays. The fourth
		// argument orders rows by entryentity.ispartjob, then entryentity.dpt.org.
		selectFields = selectFields + ",user,backuptype, user.id userid";
		QFilter taskFilter = new QFilter("task","=",taskId);
        QFilter[] filters = {idFilter, taskFilter};
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_yzj_user", selectFields, filters
				,"entryentity.ispartjob,entryentity.dpt.org");
		// Each row is one position entry, so a user with three entries yields three rows. Unlike
		// the org path, every row is kept and grouped per backup type in query order.
		Map<String, List<DynamicObject>> typeMap = new HashMap<>(3);
		String dataType;
		List<DynamicObject> userList;
		if (Utils.isListNotEmpty(userCol)) {
			for (DynamicObject user : userCol) {
				dataType = user.getString("backuptype");
				userList = typeMap.get(dataType);
				if (userList == null) {
					userList = new ArrayList<>();
				}
				userList.add(user);
				typeMap.put(dataType, userList);
			}
		}
		updateUserClientData(typeMap, proList, markList, isAutomatic, yzjDataMap);
    }
    
    /**
     * 显示人员ERP当前数据
     * @param idFilter
     * @param selectFields
     * @param proList
     * @param markList
     * @param yzjDataMap
     */
    private void showCurrentUser(QFilter idFilter, String selectFields, List<CompareRule> proList, 
    		List<Integer> markList, Map<Integer, String> yzjDataMap) {
		// The administrator account is excluded, and id is aliased to userid so that the ERP user
		// id row shows bos_user's own id.
		selectFields = selectFields + ",id userid";
		QFilter numberFilter = new QFilter("number", "!=", "administrator");
        QFilter[] filters = {idFilter, numberFilter};
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters
				,"entryentity.ispartjob,entryentity.dpt");
		// An empty result takes the same path and shows the empty tip.
		updateUserClientData("current", userCol, proList, markList, yzjDataMap);
    }
    
    /**
     * 获取查询的字段
     * @param proList
     * @return
     */
    private static String getUserFields(List<CompareRule> proList) {
    	// userid is skipped because callers append their own userid alias. The entry fields
    	// follow, and entryid later separates rows that carry an entry from rows that do not.
    	// Example: destination fields id, userid, name, sortnumber, enable start the list as
    	// "id,name,sortnumber,enable,".
    	StringBuilder selectFields = new StringBuilder();
    	String fieldName;
    	for (CompareRule rule : proList) {
    		fieldName = rule.getDestFld();
    		if ("userid".equals(fieldName)) {
    			continue;
    		}
    		selectFields.append(fieldName);
    		selectFields.append(",");
    	}
    	selectFields.append("entryentity.id entryid,entryentity.dpt.name dpt");
    	selectFields.append(",entryentity.seq,entryentity.position position");
    	selectFields.append(",entryentity.isincharge isincharge,entryentity.ispartjob ispartjob");
    	selectFields.append(",entryentity.superior.name superior");
    	return selectFields.toString();
    }
    
    /**
     * 更新客户端界面上数据
     * @param typeMap
     * @param proList
     * @param markList
     * @param isAutomatic
     * @param yzjDataMap
     */
    private void updateUserClientData(Map<String, List<DynamicObject>> typeMap, List<CompareRule> proList, 
    		List<Integer> markList, boolean isAutomatic, Map<Integer, String> yzjDataMap) {
    	// 云之家客户端数据
    	updateUserClientData("cloud-hub", typeMap.get("cloud-hub"), proList, markList, yzjDataMap);
    	// 同步前数据
    	updateUserClientData("before", typeMap.get("before"), proList, markList, yzjDataMap);
    	// As in the org version, cloud-hub goes first to set the baseline, and a report whose
    	// status flag is false gets a single tip row in after.
    	if (isAutomatic) {
    		// 同步后数据
    		updateUserClientData("after", typeMap.get("after"), proList, markList, yzjDataMap);
    	} else {
    		String proNameField = "name_after";
    		String proValueField = "value_after";
    		int index = 0;
    		IDataModel model = this.getModel();
    		model.createNewEntryRow("after");
    		model.setValue(proNameField, this.getTipTitle(), index);
    		model.setValue(proValueField, ResManager.getKDString("YzjSyncDataComparePlugin_3", "bos-org-formplugin", new Object[0]), index);
    	}
    }
    
    /**
     * 更新客户端界面上数据
     * @param dataType
     * @param objList
     * @param userProList
     * @param markList
     * @param yzjDataMap
     */
    private void updateUserClientData(String dataType, List<DynamicObject> objList, List<CompareRule> userProList, 
    		List<Integer> markList, Map<Integer, String> yzjDataMap) {
    	// Rows are laid out in three blocks that share one running index: property rows, a
    	// superior block, then four rows per position entry. The header rows of the last two
    	// blocks are collected in splitList and coloured with SPLIT_COLOR.
    	String proNameField = "name_" + dataType;
   		String proValueField = "value_" + dataType;
   		IDataModel model = this.getModel();
   		if (Utils.isListEmpty(objList)) {
   			fillEmptyTip(model, dataType, proNameField, proValueField);
   			return;
   		}
   		// splitList belongs to this grid only, unlike markList, which spans all grids.
   		List<Integer> splitList = new ArrayList<>(userProList.size());
   		int index = 0;
   		index = fillUserProperties(model, dataType, proNameField, proValueField, objList, userProList, markList, yzjDataMap, index);
   		
   		String superiorNames = collectSuperiorNames(objList);
   		index = fillSuperiorComparison(model, dataType, proNameField, proValueField, superiorNames, markList, yzjDataMap, splitList, index);
        
   		fillPositionEntries(model, dataType, proNameField, proValueField, objList, markList, yzjDataMap, splitList, index);
   		// 分隔行背景色
   		updateEntryGridBackColor(dataType, splitList, SPLIT_COLOR);
    }
    
    /**
     * 填充空提示数据
     */
    private void fillEmptyTip(IDataModel model, String dataType, String proNameField, String proValueField) {
    	// Writes the tip title and the empty-data message into row 0; no baseline is stored and no
    	// mark is made.
    	model.createNewEntryRow(dataType);
		model.setValue(proNameField, this.getTipTitle(), 0);
		model.setValue(proValueField, ResManager.getKDString("YzjSyncDataComparePlugin_6", "bos-org-formplugin", new Object[0]), 0);
    }
    
    /**
     * 填充人员属性数据
     */
    private int fillUserProperties(IDataModel model, String dataType, String proNameField, String proValueField,
    		List<DynamicObject> objList, List<CompareRule> userProList, List<Integer> markList, Map<Integer, String> yzjDataMap, int index) {
    	// For each rule, every distinct useropenid among the rows gives one row. The set is
    	// rebuilt per rule, so a user with several entry rows appears once per rule. Two matched
    	// users give two rows per rule, which shifts every later row index.
    	String destFld, value, openId;
   		boolean isMarkSkip;
   		Set<String> openIds;
   		for (CompareRule pro : userProList) {
			destFld = pro.getDestFld();
			openIds = new HashSet<>(objList.size());
			for (DynamicObject obj : objList) {
				openId = obj.getString("useropenid");
				if (!openIds.add(openId)) {
					continue;
				}
				if (index <= model.getEntryRowCount(dataType)) {
					model.createNewEntryRow(dataType);
				}
	        	model.setValue(proNameField, pro.getDesc(), index);
	        	// id is read directly here, unlike in the org path. The id and userid rows are
	        	// never marked, and a userid of "0" is shown blank.
	        	value = UserSyncUtils.getDiffProShowValue(destFld, obj.get(destFld));
	        	isMarkSkip = false;
	        	if ("id".equals(destFld)) {
	        		isMarkSkip = true;
	        	} else if ("userid".equals(destFld)) {
    				isMarkSkip = true;
    				if ("0".equals(value)) {
    					value = "";
    				}
    			}
	        	model.setValue(proValueField, value, index);
	        	if (!isMarkSkip) {
	        		addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
	        	}
	        	index++;
			} 
		}
   		return index;
    }
    
    /**
     * 收集所有直接上级名字并合并
     */
    private String collectSuperiorNames(List<DynamicObject> objList) {
    	// Rows without an entry are skipped. The TreeSet drops duplicates and sorts the names, so
    	// the joined text does not depend on row order; for example, superiors B, A, B give "A,B".
    	TreeSet<String> sortedSuperiors = new TreeSet<>();
   		String superior;
   		for (DynamicObject obj : objList) {
   			if (obj.getLong("entryid") == 0L) {
   				continue;
   			}
   			superior = obj.getString("superior");
   			if (StringUtils.isNotBlank(superior)) {
   				sortedSuperiors.add(superior);
   			}
   		}
   		StringJoiner superiorJoiner = new StringJoiner(",");
   		for (String name : sortedSuperiors) {
   			superiorJoiner.add(name);
   		}
   		return superiorJoiner.toString();
    }
    
    /**
     * 填充直接上级比较区块
     */
    private int fillSuperiorComparison(IDataModel model, String dataType, String proNameField, String proValueField,
    		String superiorNames, List<Integer> markList, Map<Integer, String> yzjDataMap, 
    		List<Integer> splitList, int index) {
    	// Adds a header row that holds only a title (a different one for the cloud-hub grid) and
    	// records it as a split row, which is never compared. The next row holds the joined
    	// superior names and is compared. The method returns index advanced by two.
    	model.createNewEntryRow(dataType);
   		boolean isCloudHub = "cloud-hub".equals(dataType);
   		String title = isCloudHub ? ResManager.getKDString("YzjSyncDataComparePlugin_18", "bos-org-formplugin", new Object[0]) 
   				: ResManager.getKDString("YzjSyncDataComparePlugin_14", "bos-org-formplugin", new Object[0]);
   		model.setValue(proValueField, title, index);
   		splitList.add(index);
   		index++;
   		
   		model.createNewEntryRow(dataType);
   		model.setValue(proNameField, 
   				ResManager.getKDString("YzjSyncDataComparePlugin_15", "bos-org-formplugin", new Object[0]), index);
   		model.setValue(proValueField, superiorNames, index);
   		addMarkItemIndex(dataType, index, superiorNames, yzjDataMap, markList);
   		index++;
   		return index;
    }
    
    /**
     * 填充人员任职明细数据
     */
    private void fillPositionEntries(IDataModel model, String dataType, String proNameField, String proValueField,
    		List<DynamicObject> objList, List<Integer> markList, Map<Integer, String> yzjDataMap, 
    		List<Integer> splitList, int index) {
    	// Works on the sorted copy. Rows without an entry are skipped, and so are cloud-hub
    	// entries that have neither a department nor a position. Each remaining entry adds four
    	// rows: a split header naming the job as main or part job per ispartjob, then department,
    	// position and in-charge, and only the last three are compared. Example: two kept entries
    	// starting at index 8 fill rows 8 to 15, with rows 8 and 12 as split rows.
    	boolean isCloudHub = "cloud-hub".equals(dataType);
   		List<DynamicObject> sortedList = sortPositionEntries(objList);
   		String value;
   		for (DynamicObject obj : sortedList) {
			if (obj.getLong("entryid") == 0L || (isCloudHub && obj.get("dpt") == null && StringUtils.isBlank(obj.getString("position")))) {
				continue;
			}
			model.createNewEntryRow(dataType);
			boolean isPartJob = obj.getBoolean("ispartjob");
			if (isPartJob) {
				value = ResManager.getKDString("YzjSyncDataComparePlugin_7", "bos-org-formplugin", new Object[0]);
			} else {
				value = ResManager.getKDString("YzjSyncDataComparePlugin_8", "bos-org-formplugin", new Object[0]);
			}
			model.setValue(proValueField, value, index);
			splitList.add(index);
			index++;
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, 
					ResManager.getKDString("YzjSyncDataComparePlugin_9", "bos-org-formplugin", new Object[0]), index);
			value = obj.getString("dpt");
			model.setValue(proValueField, value, index);
			addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
			index++;
			
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, 
					ResManager.getKDString("YzjSyncDataComparePlugin_10", "bos-org-formplugin", new Object[0]), index);
			value = obj.getString("position");
			model.setValue(proValueField, value, index);
			addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
			index++;
			
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, 
					ResManager.getKDString("YzjSyncDataComparePlugin_11", "bos-org-formplugin", new Object[0]), index);
			value = obj.getBoolean("isincharge") ? 
					ResManager.getKDString("YzjSyncDataComparePlugin_12", "bos-org-formplugin", new Object[0]) : 
					ResManager.getKDString("YzjSyncDataComparePlugin_13", "bos-org-formplugin", new Object[0]);
			model.setValue(proValueField, value, index);
			addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
			index++;
		}
    }
    
    /**
     * 对任职明细进行排序
     * 规则一：主岗排在最前面
     * 规则二：部门与主岗部门相同的兼岗排在其次
     * 规则三：其他兼岗排在最后
     * 同一优先级内按部门+岗位升序排列
     * @param objList
     * @return
     */
    private List<DynamicObject> sortPositionEntries(List<DynamicObject> objList) {
    	// 收集所有主岗的部门
    	Set<String> mainJobDepts = new HashSet<>();
    	// mainJobDepts collects the department names of entries whose ispartjob is false, skipping
    	// rows without an entry or with a blank department.
    	for (DynamicObject obj : objList) {
    		if (obj.getLong("entryid") == 0L) {
    			continue;
    		}
    		if (!obj.getBoolean("ispartjob")) {
    			String dpt = obj.getString("dpt");
    			if (StringUtils.isNotBlank(dpt)) {
    				mainJobDepts.add(dpt);
    			}
    		}
    	}
    	// 创建列表的副本
    	List<DynamicObject> sortedList = new ArrayList<>(objList);
   		// The copy is sorted, so the caller's list keeps its query order. Example: main job
   		// Sales/Lead, part job Sales/Clerk and part job Audit/Staff sort as main, then the Sales
   		// part job, then the Audit part job, because Sales holds a main job.
   		sortedList.sort((o1, o2) -> {
    		// 获取兼岗优先级
    		int priority1 = getPositionSortPriority(o1, mainJobDepts);
    		int priority2 = getPositionSortPriority(o2, mainJobDepts);
    		
    		// 先按优先级升序
    		if (priority1 != priority2) {
    			return Integer.compare(priority1, priority2);
    		}
    		
    		// 优先级相同，按部门+岗位升序
    		String key1 = buildDeptPositionKey(o1);
    		String key2 = buildDeptPositionKey(o2);
    		return key1.compareTo(key2);
    	});
   		return sortedList;
    }
    
    /**
     * 获取兼岗的排序优先级
     * @param obj
     * @param mainJobDepts
     * @return
     */
    private int getPositionSortPriority(DynamicObject obj, Set<String> mainJobDepts) {
    	// Priority is 0 for a main job, 1 for a part job in a department that also holds a main
    	// job, and 2 for every other part job, including one with a blank department.
    	if (!obj.getBoolean("ispartjob")) {
    		return 0; // 主岗
    	}
    	String dpt = obj.getString("dpt");
    	if (StringUtils.isNotBlank(dpt) && mainJobDepts.contains(dpt)) {
    		return 1; // 同部门兼岗
    	}
    	return 2; // 不同部门兼岗
    }
    
    /**
     * 构建部门+岗位的比较键
     * @param obj
     * @return
     */
    private String buildDeptPositionKey(DynamicObject obj) {
    	// A null department or position counts as empty, so an entry with no department sorts by
    	// its position alone; for example, "Sales" and "Clerk" give "SalesClerk".
    	String dpt = obj.getString("dpt");
    	String position = obj.getString("position");
    	return (dpt == null ? "" : dpt) + (position == null ? "" : position);
    }
    
    /**
     * 添加标记并且获取当前行的数据是否有差异
     * @param dataType
     * @param index
     * @param value
     * @param yzjDataMap
     * @param markList
     * @return
     */
    private boolean addMarkItemIndex(String dataType, int index, String value, Map<Integer, String> yzjDataMap,
    		List<Integer> markList) {
    	// An index already marked by an earlier grid is left alone and reported as different. A
    	// null value becomes "", so a missing value equals a blank baseline.
    	if (markList.contains(index)) {
    		return true;
    	}
    	boolean isMark = false;
    	if (value == null) {
    		value = "";
    	}
		// The cloud-hub grid stores its value for each row index as the baseline, and any other
		// grid compares only when a baseline exists. If cloud-hub showed just its tip row, the map
		// is empty and nothing is marked. An index beyond the baseline has no stored value and is
		// marked. Example: baseline row 5 "A" and before row 5 "B" mark row 5.
		if ("cloud-hub".equals(dataType)) {
			yzjDataMap.put(index, value);
		} else {
			if (!yzjDataMap.isEmpty()) {
				if (!value.equals(yzjDataMap.get(index))) {
					markList.add(index);
					isMark = true;
				}
			}
		}
		return isMark;
	}
    
    /**
     * 更新背景色
     * @param dataType
     * @param rowList
     * @param color
     */
    private void updateEntryGridBackColor(String dataType, List<Integer> rowList, String color) {
    	// An empty list leaves the grid untouched. The indexes are copied into an int array for
    	// setRowBackcolor, and the grid control is looked up by the same key as its data.
    	if (Utils.isListEmpty(rowList)) {
    		return;
    	}
    	int index = 0;
    	int[] indexArr = new int[rowList.size()];
    	for (int rowIndex : rowList) {
    		indexArr[index++] = rowIndex;
    	}
    	EntryGrid grid = this.getControl(dataType);
    	grid.setRowBackcolor(color, indexArr);
    }
    
    /**
     * 获取提示标题
     * @return
     */
    private String getTipTitle() {
    	// This title fills the name column of every tip row, whether the grid is empty or the
    	// report's status flag is false.
    	return ResManager.getKDString("YzjSyncDataComparePlugin_16", "bos-org-formplugin", new Object[0]);
    }
}
