/*
 * Prepares a batch of organization entities before OrgValidator checks them. execute first makes
 * sure property changes are known, running OrgComparator when the context has not compared yet and
 * a save follows. It then records each entity in the context's data-entity map by id. Next it
 * widens the changed view ids into the set of views to validate, and finally sorts the entities by
 * view relations using that set. Later checks read the data-entity map and the change provider, so
 * execute must run before them.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.common.OrgComparator;
import kd.bos.org.opplugin.common.OrgSorter;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;

public class OrgValidatorPreparation {

	private final static Log logger = LogFactory.getLog(OrgValidatorPreparation.class);
	private final OrgOpContext orgOpContext;
	private final ExtendedDataEntity[] dataEntities;
	private final boolean validateAndSave;
	private final OrgChangeDataProvider changeDataProvider;

	public OrgValidatorPreparation(OrgOpContext orgOpContext, ExtendedDataEntity[] dataEntities,
			boolean validateAndSave) {
		this.orgOpContext = orgOpContext;
		this.dataEntities = dataEntities;
		this.validateAndSave = validateAndSave;
		this.changeDataProvider = this.orgOpContext.getChangeDataProvider();
	}

	public void execute() {
		// 将需要其他校验的组织存到上下文变量里
		prepareSave();

		Set<Long> validateViewIds = this.changeDataProvider.getChangedViewIds();
		// The set is extended in place and then the same set is passed to the sorter.
		addValidateViewIds(validateViewIds);
		logger.info("【组织保存操作】需要校验的视图方案ID：" + validateViewIds);
		// 按组织视图关系排序
		OrgSorter orgSorter = new OrgSorter(this.orgOpContext, this.dataEntities, validateViewIds, this.validateAndSave);
		orgSorter.sort();
	}

	private void prepareSave() {
		// 自行比较变化属性
		if (!this.orgOpContext.isCompared() && this.validateAndSave) {
			List<DynamicObject> compareOrgList = new ArrayList<>(this.dataEntities.length);
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				compareOrgList.add(dataEntity.getDataEntity());
			}
			OrgComparator orgComparator = new OrgComparator(orgOpContext, new HashMap<>(compareOrgList.size()),
					compareOrgList);
			orgComparator.compare();
		}
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject orgObj = dataEntity.getDataEntity();
			long id = orgObj.getLong("id");
			// 按组织ID记录到上下文
			this.orgOpContext.getDataEntityMap().put(id, dataEntity);
		}
	}

	private void addValidateViewIds(final Set<Long> validateViewIds) {
		Long viewTypeId = null;
		Map<Object, DynamicObject> viewObjMap = this.orgOpContext.getDataProvider().getViewDynamicObjectMap();
		// 发生变化的组织视图方案集合
		final Set<Long> changedViewIds = this.changeDataProvider.getChangedViewIds();
		// Views 0 and 1 are treated together. When neither changed, view 1 is left out of the
		// all-views pass below.
		boolean isIncludeAdminOrg = changedViewIds.contains(0L)
				|| changedViewIds.contains(1L);
		// In validate-only mode viewTypeId stays null, so every view with a tree type is added.
		// When saving with no changed views, nothing is added.
		if (this.validateAndSave) {
			if (changedViewIds.isEmpty()) {
				return;
			}
			viewTypeId = getChangedViewType(changedViewIds, viewObjMap);
		}
		for (Map.Entry<Object, DynamicObject> viewEntry : viewObjMap.entrySet()) {
			DynamicObject viewObj = viewEntry.getValue();
			DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
			if (bizObj == null) {
				// 异常数据
				continue;
			}
			long viewId = viewObj.getLong("id");
			// A null type here covers validate-only mode and saves whose changes span several
			// types or include view 0 or 15. In all these cases every typed view is added.
			if (viewTypeId == null) {
				if (!isIncludeAdminOrg && viewId == 1L) {
					// 视图方案0和1都没有变化时 跳过方案1
					continue;
				}
				validateViewIds.add(viewId);
			} else {
				// Otherwise only views of the single changed type are considered. Those that
				// changed are added, and unchanged default views are added too unless the type is
				// 16.
				if (!viewTypeId.equals(bizObj.getPkValue())) {
					continue;
				}
				boolean validate = false;
				// 同类型的组织且有变化才要校验
				if (changedViewIds.contains(viewId)) {
					validate = true;
				} else if (viewObj.getBoolean("isdefault") && 16L != viewTypeId.longValue()) {
					// 类型16的默认方案不校验
					validate = true;// 没有变化的默认组织视图方案
				}
				if (validate) {
					validateViewIds.add(viewId);
				}
			}
		}
	}

	/**
	 * Example: changed {5, 7}, both with tree type 3, gives 3. Changed {5, 9} with types 3 and 4
	 * gives null, and so does {5, 0}. Ids missing from the map or without a tree type are skipped,
	 * so if every changed id is skipped the result is null.
	 */
	private Long getChangedViewType(Set<Long> changedViewIds, Map<Object, DynamicObject> viewObjMap) {
		Long viewTypeId = null;
		// 变更的视图方案都属于同一组织类型时返回该类型，否则返回null
		for (Long viewId : changedViewIds) {
			// 变更的视图方案包含0时,所有的组织需要校验
			if (0L == viewId.longValue()) {
				viewTypeId = null;
				break;
			}
			// 变更的视图方案包含15时,所有的组织需要校验
			if (15L == viewId.longValue()) {
				viewTypeId = null;
				break;
			}
			DynamicObject viewObj = viewObjMap.get(viewId);
			if (viewObj == null) {
				// 异常数据
				continue;
			}
			DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
			if (bizObj == null) {
				// 异常数据
				continue;
			}
			// 同类型的组织才要校验
			if (viewTypeId == null) {
				viewTypeId = bizObj.getLong("id");
			} else {
				if (viewTypeId.longValue() != bizObj.getLong("id")) {
					viewTypeId = null;
					break;
				}
			}
		}
		return viewTypeId;
	}

}
