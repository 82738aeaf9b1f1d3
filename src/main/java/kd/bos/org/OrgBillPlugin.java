/*
 * Edit page for an organization unit that builds on OrgFormPlugin hooks. After binding, it caches
 * the manage mode and locks business-property checkboxes by mode, root status and frozen structure
 * rows. It also shows and relabels the preset fields fispresetbiz1..10 and toggles the company tab
 * by pattern type. The page cache entry "orgmanagemode", written in lockOrgUnitBiz, is later read
 * by patternChanged, so binding must happen first. Unchecking a business property is checked
 * against the stored structure and reverted when the org is a non-leaf root of that business view.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.field.FieldEdit;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织结构管理页面插件
 */
public class OrgBillPlugin extends OrgFormPlugin {

	/**
	 * Tab page shown only for pattern types 1 and 2.
	 */
	private static final String HIDENINFO_TABPAGEAP = "tabpageap";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject dataEntity = this.getModel().getDataEntity();
		lockOrgUnitBiz(dataEntity);
		this.hiddenCompanyPanel(dataEntity.getDynamicObject("orgpattern"));
		// hiddenCompanyPanel may clear field values, so the dirty flag is reset afterwards to keep
		// a freshly loaded form unchanged.
		this.getView().getModel().setDataChanged(false);
	}

	/**
	 * 新增组织时设置默认组织形态：
	 * 上级为根组织且通过公司数量校验时默认为形态1，否则默认为形态4。
	 */
	@Override
	protected boolean isSetOrgPatternForGalaxy(DynamicObject orgDy) {
		super.isSetOrgPatternForGalaxy(orgDy);
		// Existing orgs (id > 0) and orgs without a parent keep their pattern. For example, a new
		// org whose parent is root for 15 gets pattern 1 if the corporate count check passes; any
		// other parent gives 4. Every path returns true.
		long orgId = orgDy.getLong("id");
		if (orgId > 0) {
			// 仅新增组织时执行以下逻辑
			return true;
		}
		DynamicObject parentDy = orgDy.getDynamicObject("parent");
		if (parentDy == null) {
			return true;
		}
		long orgPatternId = 4;
		// 上级为根组织且通过公司数量校验时，默认为形态1
		if (OrgUnitServiceHelper.isRootOrg(15L, parentDy.getLong("id"))
				&& OrgParamValidator.checkCorporateLimitCountOfGalaxy(new OrgParam())) {
			orgPatternId = 1;
		} 
		this.getModel().setValue("orgpattern", orgPatternId);
		return true;
	}
	

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		// Only the first entry of the change set is passed on, and orgpattern changes are
		// excluded.
		if (!"orgpattern".equals(proName)) {
			this.bizPropertyChanged(proName, e.getChangeSet()[0].getNewValue());
		}
	}

	@Override
	protected void patternChanged(DynamicObject patternObj) {
		this.hiddenCompanyPanel(patternObj);

		if (patternObj == null) {
			return;
		} 
		long patternId = patternObj.getLong("id");
		
		// 多组织模式下，形态为7或1时默认独立核算
		String orgManageMode = this.getPageCache().get("orgmanagemode");
		// Compared as text because the page cache holds the mode as a string, e.g. "3".
		if (Integer.toString(3).equals(orgManageMode)) {
			 if (patternId == 7 || patternId == 1) {
			    this.getModel().setValue("fisaccounting", Boolean.TRUE);
			 } 
		} 
	}

	/**
	 * 业务属性变更时
	 * <p>
	 * 业务属性取消勾选时，若组织在该业务的视图中为非叶子的根节点，则提示并恢复为勾选。
	 */
	private void bizPropertyChanged(String proName, Object value) {
		// Only Boolean values are checked, only a change to false continues, and unsaved orgs are
		// skipped because they have no stored structure.
		if (!(value instanceof Boolean)) {
			return;
		}
		// 修改为false，才校验
		if (Boolean.parseBoolean(value.toString())) {
			return;
		}

		DynamicObject dataEntity = this.getModel().getDataEntity();
		if (!dataEntity.getDataEntityState().getFromDatabase()) {
			return;
		}

		// Reads the saved org, so the structure reflects stored views rather than unsaved edits.
		DynamicObject orgObj = BusinessDataServiceHelper
				.loadSingleFromCache(dataEntity.getPkValue(), dataEntity.getDynamicObjectType());
		if (orgObj == null) {
			return;
		}

		DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
		for (DynamicObject structureObj : structureObjCol) {
			DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
			// Keeps only rows with no view parent that are not leaves, meaning the org is the root
			// of a view with children.
			if (parentObj != null || structureObj.getBoolean("isleaf")) {
				continue;
			}
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj == null) {
				continue;
			}
			DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
			if (bizObj == null) {
				continue;
			}

			// 去本地缓存拿最新数据
			bizObj = BusinessDataServiceHelper.loadSingleFromCache(bizObj.getPkValue(), "bos_org_biz");
			if (bizObj == null) {
				continue;
			}
			if (Objects.equals(proName, bizObj.get("propertyname"))) {
				this.getView().showTipNotification(
						OrgMessage.getMessage("M00225", bizObj.getString("fname")), 5000);
				// The revert runs between beginInit and endInit so setting true does not raise
				// another property change back into this method; updateView then refreshes the
				// control.
				this.getModel().beginInit();
				this.getModel().setValue(proName, Boolean.TRUE);
				this.getModel().endInit();
				this.getView().updateView(proName);
				return;
			}
		}
	}

	/**
	 * 锁定组织中不可编辑的业务属性。<br>
	 * 单组织模式下非根组织的业务属性全部锁定；根组织已勾选的独立核算锁定；冻结的业务属性锁定。<br>
	 */
	private void lockOrgUnitBiz(DynamicObject orgObj) {
		// Collects field keys to disable in one call at the end; both mode branches and
		// lockFreezeBiz add to it.
		Set<String> lockProperties = new HashSet<>(64);
		// 组织模式
		int orgManageMode = OrgUnitServiceHelper.getOrgmanageMode();
		// Stored here for patternChanged, which runs later and reads it back.
		this.getPageCache().put("orgmanagemode", Integer.toString(orgManageMode));
		long orgID = (Long) orgObj.getPkValue();

		// All business records keyed by primary key, shared by showPresetBiz and lockFreezeBiz.
		Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", null);
		if (1 == orgManageMode) {
			// 单组织
			this.lockOrgUnitBizWhenSingleMode(orgID, bizMap, lockProperties);
		} else {
			// 多组织
			this.lockOrgUnitBizWhenGroupMode(orgID, lockProperties);
		}

		this.showPresetBiz(bizMap, orgObj);
		this.lockFreezeBiz(bizMap, lockProperties);

		if (!lockProperties.isEmpty()) {
			this.getView().setEnable(Boolean.FALSE, lockProperties.toArray(new String[0]));
		}
	}

	/**
	 * 单组织模式：非根组织锁定所有业务属性
	 */
	private void lockOrgUnitBizWhenSingleMode(long orgID, Map<Object, DynamicObject> bizMap,
			Set<String> lockProperties) {
		// lockRootOrgBiz returns true for the root org, so all named properties are locked only
		// for non-root orgs; the root locks just a checked fisaccounting.
		if (!this.lockRootOrgBiz(orgID, lockProperties)) {
			for (DynamicObject dyo : bizMap.values()) {
				String propertyName = dyo.getString("propertyname");
				if (StringUtils.isBlank(propertyName)) {
					continue;
				}
				lockProperties.add(propertyName);
			}
		}
	}

	/**
	 * 多组织模式：根组织锁定独立核算；组织ID为0时默认独立核算
	 */
	private void lockOrgUnitBizWhenGroupMode(long orgID, Set<String> lockProperties) {
		this.lockRootOrgBiz(orgID, lockProperties);
		
		// Id 0 means a new, unsaved org, which defaults to independent accounting.
		if (orgID == 0) {
			this.getModel().setValue("fisaccounting", Boolean.TRUE);
		}
	}

	/**
	 * 根组织已勾选独立核算时锁定该属性。<br>
	 * 
	 * @return 是否为根组织
	 */
	private boolean lockRootOrgBiz(long orgID, Set<String> lockProperties) {
		if (OrgUnitServiceHelper.isRootOrg(15L, orgID)) {
			if (this.getModel().getDataEntity().getBoolean("fisaccounting")) {
				lockProperties.add("fisaccounting");
			}
			return true;
		}
		return false;
	}

	/**
	 * 显示可用的预置业务属性（fispresetbiz1~10），并缓存组织已有的业务类型编码。
	 */
	private void showPresetBiz(Map<Object, DynamicObject> bizMap, DynamicObject orgObj) {

		// getShowPresetBiz fills visibleMap and oldDutyList; the list is cached as JSON under
		// "treetype".
		int count = bizMap.size();
		Map<String, DynamicObject> visibleMap = new HashMap<>(count);
		List<String> oldDutyList = new ArrayList<>(count);
		this.getShowPresetBiz(bizMap, orgObj, visibleMap, oldDutyList);
		this.getPageCache().put("treetype", SerializationUtils.toJsonString(oldDutyList));

		// 逐个设置预置业务属性
		for (int i = 1; i <= 10; i++) {
			String propertyName = "fispresetbiz" + i;
			DynamicObject bizObj = visibleMap.get(propertyName);
			if (bizObj == null) {
				this.getView().setVisible(Boolean.FALSE, propertyName);
				continue;
			}

			// 设为可见
			this.getView().setVisible(Boolean.TRUE, propertyName);

			String bizName = bizObj.getString("fname");
			FieldEdit bizField = this.getControl(propertyName);
			if (bizField != null) {
				bizField.setText(bizName);
				bizField.setCaption(new LocaleString(bizName));
			}
		}
	}

	private void getShowPresetBiz(Map<Object, DynamicObject> bizMap, DynamicObject orgObj,
			Map<String, DynamicObject> visibleMap, List<String> oldDutyList) {
		// Every record with a property name gets its field text set, even if it is later hidden.
		// Disabled, invisible or non-base-maintained records are hidden and kept out of both
		// outputs. fnumber is recorded only for a saved org (id not 0) whose property is currently
		// true.
		for (DynamicObject bizObj : bizMap.values()) {
			String propertyName = bizObj.getString("propertyname");
			if (StringUtils.isBlank(propertyName)) {
				continue;
			}
			// 设置名称
			FieldEdit bizField = this.getControl(propertyName);
			if (bizField != null) {
				String bizName = bizObj.getString("fname");
				bizField.setText(bizName);
			}

			// 不可用、不可见、非基础可维护的业务都不显示
			if (!bizObj.getBoolean("enable") || !bizObj.getBoolean("visiable")
					|| !bizObj.getBoolean("basemaintain")) {
				this.getView().setVisible(Boolean.FALSE, propertyName);
				continue;
			}

			// 已有组织本身此业务属性为true，则记录业务类型编码
			if (orgObj.getBoolean(propertyName) && orgObj.getLong("id") != 0) {
				String treeType = bizObj.getString("fnumber");
				oldDutyList.add(treeType);
			}

			// 预置业务属性加入可见列表
			if (propertyName.startsWith("fispresetbiz")) {
				visibleMap.put(propertyName, bizObj);
			}
		}
	}

	/**
	 * 根据组织形态类型显示或隐藏页签tabpageap
	 */
	private void hiddenCompanyPanel(DynamicObject patternObj) {
		if (patternObj == null) {
			this.getView().setVisible(Boolean.FALSE, HIDENINFO_TABPAGEAP);
			return;
		}

		String patterntype = patternObj.getString("patterntype");
		// Types "1" and "2" show the tab. Other types hide it and switch to tabpageap1 so the
		// hidden page is not the active one; types 3 and 4 also clear the credit code and tax
		// number.
		if ("1".equals(patterntype) || "2".equals(patterntype)) {
			// 形态类型为1或2时显示
			this.getView().setVisible(Boolean.TRUE, HIDENINFO_TABPAGEAP);
		} else {
			// 其他形态类型隐藏
			this.getView().setVisible(Boolean.FALSE, HIDENINFO_TABPAGEAP);

			Tab tab = this.getControl("tabap");
			// 切换到页签tabpageap1
			tab.activeTab("tabpageap1");

			if ("3".equalsIgnoreCase(patterntype) || "4".equalsIgnoreCase(patterntype)) {
				// 清空统一社会信用代码和税务登记号
				this.getModel().setValue("uniformsocialcreditcode", "");
				this.getModel().setValue("ftaxregnum", "");
			}
		}
	}

	/**
	 * 锁定被冻结业务
	 */
	private void lockFreezeBiz(Map<Object, DynamicObject> bizMap, Set<String> lockProperties) {
		// Reads the current model's structure rows, unlike bizPropertyChanged, which uses the
		// stored copy.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("structure");
		List<String> freezeProperties = new ArrayList<>(entryEntity.size());

		for (DynamicObject structureObj : entryEntity) {
			if (!structureObj.getBoolean("isfreeze")) {
				continue;
			}

			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj == null) {
				continue;
			}
			DynamicObject viewBizObj = viewObj.getDynamicObject("treetypeid");
			if (viewBizObj == null) {
				continue;
			}
			// Resolves the view's business type through bizMap by primary key; types missing from
			// the map are skipped.
			DynamicObject bizObj = bizMap.get(viewBizObj.getPkValue());
			if (bizObj == null) {
				continue;
			}
			String property = bizObj.getString("propertyname");
			if (StringUtils.isNotBlank(property)) {
				freezeProperties.add(property);
			}

		}

		if (!freezeProperties.isEmpty()) {
			lockProperties.addAll(freezeProperties);

			// 添加冻结提示
			String freezeLabel = BaseMessage.getMessage("M00069");
			for (String property : freezeProperties) {
				FieldEdit bizField = this.getControl(property);
				if (bizField == null) {
					continue;
				}

				LocaleString displayName = bizField.getProperty().getDisplayName();
				if (displayName == null) {
					continue;
				}

				// The caption becomes the field's display name with the freeze label appended.
				bizField.setCaption(new LocaleString(displayName.getLocaleValue() + freezeLabel));
			}
		}
	}
}
