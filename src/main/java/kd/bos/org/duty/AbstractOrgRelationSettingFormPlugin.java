/*
 * Abstract form for linking the org node chosen in a left tree to other orgs listed in the entry
 * grid "entryentity". The node id arrives as the "orgNodeId" custom parameter, as a numeric
 * string. The "btadd" toolbar button first checks permission, then validates the rows. If a
 * default already exists both in the database and in the grid, it asks for confirmation through a
 * callback. Only then does it build bos_org_orgrelation_dept records and run "save". The org
 * picker hides orgs that are already linked or already in the grid. Ticking the default flag on
 * one row clears it on the others.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 行政组织与各类组织关系管理 抽象插件维护行政组织与各类组织的关系 例如：行政组织与财务主体、人事主体、部门关系等
 */
public abstract class AbstractOrgRelationSettingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Holds the same relation-type id used as a long in defaultToOrgSetted and
	 * getUnitDeptTypeRelationObj; getToOrgsByFromOrg parses it back to a long.
	 */
	protected static final String KEY_TYPERELATION = Long.toString(585511977942548480L);
	protected static final String ENTITY_ORG_ORGRELATION = "bos_org_orgrelation";
	protected static final String ENTITY_ORG_ORGRELATION_DEPT = "bos_org_orgrelation_dept";
	protected static final String ENTITY_ORG_RELATION_DEPTUNIT = "bos_org_relation_deptunit";
	protected static final String FIELD_IS_DEFAULT_TO_ORG = "isdefaulttoorg";
	protected static final String FIELD_IS_DEFAULT_FROM_ORG = "isdefaultfromorg";
	protected static final String CALLBACK_CONFIRM_OVERRIDE = "confirmOverride";
	/**
	 * Filled on first use by getUnitDeptTypeRelationObj and reused for the life of this plugin
	 * instance.
	 */
	private DynamicObject unitDeptTypeRelationObj;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = getControl("org");
		org.addBeforeF7SelectListener(this);
		Toolbar mainToolBar = this.getControl("toolbarap");
		// One anonymous listener handles both phases of the "btadd" button: permission in
		// beforeItemClick, saving in itemClick.
		mainToolBar.addItemClickListener(new ItemClickListener() {
			@Override
			public void beforeItemClick(BeforeItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if ("btadd".equals(itemKey)) {
					beforeSaveDuty(evt);
				}
			}

			public void itemClick(ItemClickEvent evt) {
				if ("btadd".equals(evt.getItemKey())) {
					saveOrgDuty();
				}
			}
		});
	}

	/**
	 * 点击添加按钮时校验权限
	 * 
	 * @param evt 按钮点击前事件
	 */
	protected void beforeSaveDuty(BeforeItemClickEvent evt) {
		// 判断当前用户是否有添加权限
		long currUserId = RequestContext.get().getCurrUserId();
		// Permission is checked for the current user, within the app the form was opened from,
		// against the _dept entity and a fixed permission item.
		String appId = getView().getFormShowParameter().getAppId();
		boolean hasPerm = PermissionServiceHelper.checkPermission(currUserId, appId, ENTITY_ORG_ORGRELATION_DEPT,
				"47156aff000000ac");
		if (!hasPerm) {
			// 无权限时的提示
			evt.setCancel(true);
			// The names are looked up only to build the error text and stay empty strings if the
			// metadata or permission item cannot be loaded.
			String entityName = "";
			String permItemName = "";
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ORG_ORGRELATION_DEPT);
			if (!ObjectUtils.isEmpty(dataEntityType)) {
				entityName = dataEntityType.getDisplayName().getLocaleValue();
			}
			DynamicObject permItem = BusinessDataServiceHelper.loadSingle("47156aff000000ac", "perm_permitem");
			if (!ObjectUtils.isEmpty(permItem)) {
				permItemName = permItem.getLocaleString("name").getLocaleValue();
			}
			// The resource text is formatted with the entity display name first, then the
			// permission item name.
			String message = String.format(ResManager.getKDString("BosOrgFormplugin_1", "bos-org-formplugin"),
					entityName, permItemName);
			this.getView().showErrorNotification(message);
		}
	}

	/**
	 * 选择组织时，排除已关联的组织和单据体中已选的组织
	 * 
	 * @param evt F7选择前事件
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The same listener could fire for other base-data fields, so only the "org" picker is
		// filtered.
		if (!"org".equals(evt.getProperty().getName())) {
			return;
		}

		// 1、取左侧树选中的组织节点
		Object orgNodeId = getView().getFormShowParameter().getCustomParam("orgNodeId");
		// Without a tree node, no exclusion filter is added and the picker shows its normal list.
		if (StringUtils.isBlank(orgNodeId)) {
			return;
		}

		// 2、取已经设置的组织，这些组织需要排除
		Set<Long> exceptOrgIds = new HashSet<>();
		// The node id is parsed from its string form, so a non-numeric value throws
		// NumberFormatException.
		Long orgMemberId = Long.valueOf(orgNodeId.toString());

		// 从组织关系中取出当前节点已关联的组织
		Set<Long> toOrgs = this.getToOrgsByFromOrg(KEY_TYPERELATION, orgMemberId);
		if (toOrgs != null && !toOrgs.isEmpty()) {
			exceptOrgIds.addAll(toOrgs);
		}

		// 排除当前界面单据体中已选的组织
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		if (Utils.isListNotEmpty(entryEntity)) {
			DynamicObject orgObj;
			// Rows with no org picked yet are skipped.
			for (DynamicObject row : entryEntity) {
				orgObj = row.getDynamicObject("org");
				if (orgObj != null) {
					exceptOrgIds.add(orgObj.getLong("id"));
				}
			}
		}
		// The filter is added only when there is something to exclude. For example, an org already
		// linked as 101 plus 102 in the grid gives "id not in {101, 102}".
		if (!exceptOrgIds.isEmpty()) {
			// 过滤id
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			QFilter filter = new QFilter("id", "not in", exceptOrgIds);
			param.getListFilterParameter().getQFilters().add(filter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();

		if (FIELD_IS_DEFAULT_TO_ORG.equals(name)) {
			// 只有在选中默认组织时才处理下面的代码
			ChangeData changeData = e.getChangeSet()[0];
			// Only ticking the flag is handled. Clearing other rows below fires this method again
			// with false, which returns here, so there is no recursion.
			if (!(Boolean) changeData.getNewValue()) {
				return;
			}

			// 1、检查左侧树有无选中节点
			Object orgNodeId = getView().getFormShowParameter().getCustomParam("orgNodeId");
			// The node id must be a String, matching how saveOrgDuty casts it. Otherwise an error
			// is shown and the other rows keep their flags.
			if (ObjectUtils.isEmpty(orgNodeId) || !(orgNodeId instanceof String)) {
				getView().showErrorNotification(this.buildSelectAgainMsg());
				return;
			}
			// 2、查询被选中的行的默认组织值
			int row = changeData.getRowIndex();
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			int rowIndex = 0;
			for (DynamicObject rowObj : entryEntity) {
				// 非当前要被设置的行的默认组织要取消
				if (rowObj.getBoolean(FIELD_IS_DEFAULT_TO_ORG) && rowIndex != row) {
					this.getModel().setValue(FIELD_IS_DEFAULT_TO_ORG, Boolean.FALSE, rowIndex);
				}
				rowIndex++;
			}
		}
	}

	/**
	 * 当前表头所选中的组织在单据体中是否设置过默认组织
	 * 
	 * @param fromOrgId 组织Id
	 * @return 是否设置过
	 */
	protected Boolean defaultToOrgSetted(final Long fromOrgId, DynamicObjectCollection doc) {
		// Returns true only when the database already holds a default relation for this from-org
		// under the fixed relation type and at least one grid row is flagged default.
		QFilter[] qFilters = new QFilter[] { new QFilter("fromorg", "=", fromOrgId),
				new QFilter("typerelation", "=", 585511977942548480L),
				new QFilter(FIELD_IS_DEFAULT_TO_ORG, "=", "1") };
		DynamicObjectCollection settedFromDb = QueryServiceHelper.query(ENTITY_ORG_ORGRELATION_DEPT, "fromorg",
				qFilters);

		// Counts grid rows with the default flag ticked.
		long count = doc.stream().filter(obj -> Boolean.valueOf(obj.getBoolean(FIELD_IS_DEFAULT_TO_ORG))).count();
		return (!CollectionUtils.isEmpty(settedFromDb) && count > 0);
	}

	/**
	 * 获取指定管理成员所关联的所有组织id列表
	 * 
	 * @param typeRelation   指定的组织关系
	 * @param orgId          管理成员id
	 * @return 管理成员所关联的组织id列表
	 */
	protected Set<Long> getToOrgsByFromOrg(final String typeRelation, final Long orgId) {
		// Reads bos_org_orgrelation for the fixed relation type and from-org. Repeated toorg
		// values collapse in the set, and the set is empty but never null when nothing matches.
		Set<Long> toOrgs = new HashSet<>(16);

		String selFields = "id,typerelation,toorg,fromorg";
		QFilter typerelationFilter = new QFilter("typerelation", "=", Long.valueOf(typeRelation));
		// 根据当前的typerelation，以树视图选中的组织为fromorg，获取相应的toorg
		QFilter fromorgFilter = new QFilter("fromorg", "=", orgId);
		QFilter[] qFilters = new QFilter[] { typerelationFilter, fromorgFilter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(AbstractOrgRelationSettingFormPlugin.ENTITY_ORG_ORGRELATION, selFields, qFilters);

		dcs.forEach((p) -> {toOrgs.add(p.getLong("toorg"));});

		return toOrgs;
	}

	/**
	 * 保存归属关系，不传入参数
	 */
	protected void saveOrgDuty() {
		// An empty grid stops here with a tip before any validation or query runs.
		DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
		if (doc == null || doc.size() == 0) {

			getView().showTipNotification(ResManager.getKDString("BosOrgFormplugin_2", "bos-org-formplugin"));
			return;
		}

		// 1、校验单据体数据
		String validateMsg = this.validateDatas(doc);
		if (!StringUtils.isBlank(validateMsg)) {
			getView().showErrorNotification(validateMsg);
			return;
		}

		// 2、第二次校验
		Long orgNodeId = Long.valueOf((String) getView().getFormShowParameter().getCustomParam("orgNodeId"));
		if (this.defaultToOrgSetted(orgNodeId, doc)) {
			// 选中的行存在默认组织，弹框提示是否覆盖默认组织
			getView().showConfirm(this.buildConfirmOverrideMsg(), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener(CALLBACK_CONFIRM_OVERRIDE, this));
		} else {
			// 3、无需覆盖默认组织，直接保存
			this.saveOrgDuty(doc);
		}
	}

	/**
	 * Builds one relation per grid row that has an org, each pointing from the tree node's bos_org
	 * record to the row's org. The row's duty and default flag are copied over. Rows without an
	 * org are skipped, and if none remain a tip is shown and nothing is saved.
	 */
	protected void saveOrgDuty(DynamicObjectCollection doc) {
		DynamicObject orgUnitObj = BusinessDataServiceHelper.loadSingleFromCache(
				Long.valueOf((String) getView().getFormShowParameter().getCustomParam("orgNodeId")), "bos_org");
		DynamicObject unitDeptTypeRelationObj = getUnitDeptTypeRelationObj();
		List<DynamicObject> relationDataEntities = new ArrayList<>(doc.size());
		DynamicObject orgRelation;
		DynamicObject org;
		for (DynamicObject obj : doc) {
			org = obj.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			orgRelation = BusinessDataServiceHelper.newDynamicObject(ENTITY_ORG_ORGRELATION_DEPT);
			orgRelation.set("typerelation", unitDeptTypeRelationObj);
			orgRelation.set("toorg", org);
			orgRelation.set("fromorg", orgUnitObj);
			orgRelation.set("orgduty", obj.getDynamicObject("orgduty"));
			orgRelation.set(AbstractOrgRelationSettingFormPlugin.FIELD_IS_DEFAULT_TO_ORG,
					obj.get(AbstractOrgRelationSettingFormPlugin.FIELD_IS_DEFAULT_TO_ORG));
			relationDataEntities.add(orgRelation);
		}

		if (relationDataEntities.isEmpty()) {
			getView().showTipNotification(this.buildAtLeastSelectOneMsg());
			return;
		}

		// The option variables "source" = "addnew" and "appnumber" travel with the save operation
		// to its handlers.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("source", "addnew");
		operateOption.setVariableValue("appnumber", getView().getFormShowParameter().getAppId());
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", ENTITY_ORG_ORGRELATION_DEPT,
				relationDataEntities.toArray(new DynamicObject[relationDataEntities.size()]), operateOption);
		// On success, the parent page is notified and refreshed through sendFormAction if it can
		// be found. The form then returns "success" to its caller and closes. On failure, the
		// operation result is shown and the form stays open for correction.
		if (operationResult.isSuccess()) {
			String pageId = getView().getFormShowParameter().getParentPageId();
			IFormView parentView = getView().getViewNoPlugin(pageId);
			if (null != parentView) {
				parentView.showSuccessNotification(BaseMessage.getMessage("M00021"));
				getView().sendFormAction(parentView);
			}
			getView().returnDataToParent("success");
			getView().close();
		} else {
			getView().showOperationResult(operationResult);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		// 保存时确认对话框 的回调
		String callBackId = mbce.getCallBackId();
		// Only a Yes on the override dialog saves. The grid is re-read at that moment, so edits
		// made while the dialog was open are included.
		if (CALLBACK_CONFIRM_OVERRIDE.equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
			this.saveOrgDuty(doc);
		}
	}

	/**
	 * 校验单据体数据是否合法，子类可覆盖进行更多的校验
	 *
	 * @param doc 单据体数据
	 * @return 不为空时，表示非法，否则合法
	 */
	protected String validateDatas(DynamicObjectCollection doc) {
		// Returns at the first flagged row with no org, using a 1-based row number; for example, i
		// = 2 reports row 3. An empty string means valid, and subclasses can override this to add
		// checks.
		for (int i = 0; i < doc.size(); i++) {
			DynamicObject object = doc.get(i);

			if (object.getBoolean(FIELD_IS_DEFAULT_TO_ORG) && object.getDynamicObject("org") == null) {
				return String.format(ResManager.getKDString("AbstractOrgRelationSettingFormPlugin_0", "bos-org-formplugin"), i + 1);
			}
		}

		return "";
	}

	/**
	 * 构建提示用户重新在左侧树中选中要处理的节点
	 * 
	 * @return 提示msg
	 */
	protected String buildSelectAgainMsg() {
		// This and the two message builders below are protected so subclasses can supply their own
		// wording.
		return ResManager.getKDString("BosOrgFormplugin_3", "bos-org-formplugin");
	}

	/**
	 * 构建确认覆盖默认组织 的对话框消息
	 * 
	 * @return 确认覆盖默认组织的对话框消息
	 */
	protected String buildConfirmOverrideMsg() {
		return ResManager.getKDString("BosOrgFormplugin_4", "bos-org-formplugin");
	}

	/**
	 * 当界面没有选中至少一行时，弹框提示用户至少要选中一个
	 * 
	 * @return 提示msg
	 */
	protected String buildAtLeastSelectOneMsg() {
		return ResManager.getKDString("BosOrgFormplugin_5", "bos-org-formplugin");
	}

	/**
	 * Loaded lazily from cache on first call. If the load returns null, the field stays null and
	 * the next call tries again.
	 */
	public DynamicObject getUnitDeptTypeRelationObj() {
		if (unitDeptTypeRelationObj == null) {
			unitDeptTypeRelationObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(585511977942548480L),
					"bos_org_typerelation");
		}
		return unitDeptTypeRelationObj;
	}
}
