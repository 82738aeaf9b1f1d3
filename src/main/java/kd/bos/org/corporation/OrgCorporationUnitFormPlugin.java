/*
 * Tree-view form for corporation units that asks for the first node to be preselected and fixes
 * the left tree's schema id.
 */
package kd.bos.org.corporation;

import java.util.EventObject;

import kd.bos.orgview.orgviewmaintain.OrgViewMaintainModalFormPlugin;

/**
 * <p>
 * 人事业务单元树形视图表单插件
 */
public class OrgCorporationUnitFormPlugin extends OrgViewMaintainModalFormPlugin {
	/**
	 * Super is not called, so this only adds the checkFirstNode flag to the show parameter.
	 */
	@Override
	protected void beforeViewSchemaCreateNewData(EventObject e) {
		/*
		 * 设置标识，指示需要默认选中第一个节点的数据
		 */
		getView().getFormShowParameter().setCustomParam("checkFirstNode", Boolean.TRUE);
	}

	@Override
	protected String getLeftTreeViewSchemaId() {
		return Long.toString(17L);
	}
}
