/*
 * Adjusts the organization list in two ways: when it is opened as a lookup, the tips on the filter
 * container are cleared, and rows are ordered by the sort fields that
 * OrgUtils.getOrgSortFields(false) returns, if any are configured.
 */
package kd.bos.org;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.utils.OrgUtils;

public class OrgListPlugin extends AbstractListPlugin {
    private static final String FILTER_CONTAINER_AP = "filtercontainerap";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取组织列表的参数
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // 以查找方式打开时：
        if (listShowParameter.isLookUp()) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            // 清除过滤容器上的提示
            proxy.setFieldProperty(FILTER_CONTAINER_AP, "tips", null);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orgSortFields = OrgUtils.getOrgSortFields(false);
        if (StringUtils.isNotBlank(orgSortFields)) {
            // A blank result keeps whatever order super.setFilter left in place.
            e.setOrderBy(orgSortFields); // 使用配置的组织排序字段
        }
    }
}
