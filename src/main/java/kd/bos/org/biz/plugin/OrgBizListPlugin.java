/*
 * Organization-type list that hides the new, delete, disable and baritemap toolbar buttons, opens
 * every bill in view status, and outside lookup mode shows only rows with basemaintain set.
 */
package kd.bos.org.biz.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description: 组织类型列表插件，隐藏维护按钮，以查看状态打开单据，非查找时只显示基础维护的数据
 */
public class OrgBizListPlugin extends AbstractListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		// 隐藏工具栏的相关按钮
		this.getView().setVisible(Boolean.FALSE, new String[] { "tblnew", "tbldel", "tbldisable", "baritemap" });
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();
		// Any status requested for the bill is replaced by VIEW.
		parameter.setStatus(OperationStatus.VIEW);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// In lookup mode the basemaintain filter is skipped, so all organization types can be
		// picked.
		if (!listShowParameter.isLookUp()) {
			e.getQFilters().add(new QFilter("basemaintain", "=", true));
		}
	}

}
