/*
 * Removes the first fullname column from the mobile organization list when the orgFuncId custom
 * parameter equals "17", after the base class has handled the columns.
 */
package kd.bos.orgview.orgunit;

import java.util.Iterator;
import java.util.Objects;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * @Description 组织移动端列表插件
 * 
 */
public class OrgUnitMobileListPlugin extends AbstractMobListPlugin {

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		// 公司列表不显示全名列
		if (Objects.equals("17", this.getView().getFormShowParameter().getCustomParam("orgFuncId"))) {
			Iterator<IListColumn> iterator = args.getListColumns().iterator();
			while (iterator.hasNext()) {
				IListColumn listColumn = iterator.next();
				if ("fullname".equals(listColumn.getListFieldKey())) {
					iterator.remove();
					// Stops at the first match, so at most one fullname column is removed.
					break;
				}
			}
		}
	}
}
