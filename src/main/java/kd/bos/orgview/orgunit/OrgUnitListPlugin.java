/*
 * Adjusts the organization unit list's columns before they are built and sets its caption after
 * data is created. Columns keyed by function property names from OrgUtils.getAllOrgBizNameList, or
 * by fispresetbiz1 to fispresetbiz10, are all dropped when the current function id is "01".
 * Otherwise each such column is kept and retitled, hidden, or removed according to its function
 * record. The function id comes from the page cache key orgFuncId, falling back to the custom
 * parameter of the same name; it also selects the bos_org_biz record whose fname becomes the
 * caption.
 */
package kd.bos.orgview.orgunit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ListVisible;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.org.OrgListPlugin;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织列表插件
 *
 */
public class OrgUnitListPlugin extends OrgListPlugin {
	/**
	 * Function records with this category value always have their columns removed in
	 * addOtherDutyColumn.
	 */
	private static final String BIZ_CATEGORY_OT = "2";

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> listColumns = args.getListColumns();
		// An empty column list needs no change, so the function records are never loaded.
		if (CollectionUtils.isEmpty(listColumns)) {
			return;
		}

		modifyDutyColumn(listColumns);
	}

	/**
	 * 是否显示作用类型的列
	 *
	 * @param listColumns
	 */
	private void modifyDutyColumn(List<IListColumn> listColumns) {
		// 基础资料维护的作用类型
		List<DynamicObject> dutyObjList = OrgUtils.getAllOrgBizNameList();
		// With no function records every column is left untouched, including the preset and
		// fullname columns.
		if (CollectionUtils.isEmpty(dutyObjList)) {
			return;
		}
		// 作用类型字段列表
		int dutyCount = dutyObjList.size();
		List<String> orgBizProAllList = new ArrayList<>(dutyCount);
		Map<String, DynamicObject> baseBizObjMap = new HashMap<>(dutyCount);

		// 作用类型属性名称与作用类型对象的映射
		for (DynamicObject dutyObj : dutyObjList) {
			// Property names double as list field keys; a duplicated name appears twice in the
			// list but keeps only the last record in the map.
			String fieldKey = dutyObj.getString("propertyname");
			orgBizProAllList.add(fieldKey);
			baseBizObjMap.put(fieldKey, dutyObj);
		}

		// 添加预置业务职能字段
		this.addPresetBiz(orgBizProAllList);

		// 管理视角隐藏所有的组织作用类型
		if ("01".equals(this.getCurrentOrgFunctionId())) {
			this.removeAllDutyColumn(listColumns, orgBizProAllList);
		} else {
			// 修改其它组织作用类型是否显示
			this.addOtherDutyColumn(listColumns, orgBizProAllList, baseBizObjMap);
		}
	}

	/**
	 * 当前视角id
	 *
	 * @return
	 */
	private String getCurrentOrgFunctionId() {
		// 获取当前节点的组织维度
		String orgFuncId = this.getPageCache().get("orgFuncId");
		// The page cache wins; the custom parameter is read only when the cache entry is blank,
		// and the result may still be null.
		if (StringUtils.isBlank(orgFuncId)) {
			orgFuncId = (String) this.getView().getFormShowParameter().getCustomParam("orgFuncId");
		}

		return orgFuncId;
	}

	/**
	 * 移除所有的组织作用性质的列
	 *
	 * @param listColumns
	 * @param orgBizProAllList
	 */
	private void removeAllDutyColumn(final List<IListColumn> listColumns, final List<String> orgBizProAllList) {
		Iterator<IListColumn> iterator = listColumns.iterator();
		while (iterator.hasNext()) {
			IListColumn listColumn = iterator.next();
			// Preset keys are removed here too, since addPresetBiz appended them to the same list.
			if (orgBizProAllList.contains(listColumn.getListFieldKey())) {
				iterator.remove();
			}
		}
	}

	/**
	 * 修改其它组织作用类型是否显示
	 *
	 * @param listColumns
	 * @param orgBizProAllList
	 * @param baseBizObjMap
	 */
	private void addOtherDutyColumn(final List<IListColumn> listColumns, final List<String> orgBizProAllList,
									final Map<String, DynamicObject> baseBizObjMap) {
		Iterator<IListColumn> columnIterator = listColumns.iterator();
		// Reads the custom parameter directly, so a cached orgFuncId does not affect this check.
		boolean isCorporationList = Objects.equals("17", this.getView().getFormShowParameter().getCustomParam("orgFuncId"));
		while (columnIterator.hasNext()) {
			IListColumn listColumn = columnIterator.next();
			String fieldKey = listColumn.getListFieldKey();

			// 公司不显示全名列
			if (isCorporationList && "fullname".equals(fieldKey)) {
				columnIterator.remove();
				continue;
			}

			// Columns that are not function columns are kept as they are.
			if (!orgBizProAllList.contains(fieldKey)) {
				continue;
			}

			// A preset key has no map entry unless a record shares its name, so such a column gets
			// a null bizObj and is removed.
			DynamicObject bizObj = baseBizObjMap.get(fieldKey);
			// 基础资料维护的业务职能若是禁用、不可见、类别为2或没有此业务，则移除该列
			boolean visible = bizObj != null && bizObj.getBoolean("enable") && bizObj.getBoolean("visiable")
					&& !BIZ_CATEGORY_OT.equals(bizObj.getString("category"));
			if (visible) {
				listColumn.setCaption(new LocaleString(bizObj.getString("fname"))); // 重置标题名称
				// A visible column whose function is not base-maintained stays in the list but is
				// set to ListVisible.NOT.
				if (!bizObj.getBoolean("basemaintain")) {
					listColumn.setVisible(ListVisible.NOT.getVisible());
				}

			} else {
				columnIterator.remove();
			}
		}
	}

	private void addPresetBiz(final List<String> orgBizProAllList) {
		// Appends fispresetbiz1 through fispresetbiz10, ten keys in all.
		for (int i = 1; i <= 10; i++) {
			orgBizProAllList.add("fispresetbiz" + i);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.updateOrgViewAndTitle(this.getCurrentOrgFunctionId());
	}

	private void updateOrgViewAndTitle(final String orgFuncId) {
		// A blank function id leaves the caption unchanged.
		if (StringUtils.isBlank(orgFuncId)) {
			return;
		}

		QFilter orgFuncFilter = new QFilter("fnumber", "=", orgFuncId);
		QFilter[] filters = { orgFuncFilter };
		DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_biz", "id,fname ", filters);
		if (bizObj != null) {
			String name = bizObj.getString("fname");
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// Both the show parameter caption and the form config caption get the function name.
			formShowParameter.setCaption(name);
			formShowParameter.getFormConfig().setCaption(new LocaleString(name));
		}
	}
}
