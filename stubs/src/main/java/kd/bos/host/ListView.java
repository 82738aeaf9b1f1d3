/*
 * Part of the host stand-in: the view of a list of an entity. It builds the columns of the list's
 * form file (beforeCreateListColumns), queries rows with the plugins' filters and order
 * (setFilter), and opens bill forms (beforeShowBill).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private SetFilterEvent lastFilter;

    protected ListView(ListShowParameter parameter, Map<String, Object> form, FormView parent) {
        super(parameter, form, parent);
    }

    @Override
    public String getBillFormId() {
        ListShowParameter parameter = getFormShowParameter();
        return parameter.getBillFormId();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) plugin);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void beforeBind() {
        for (Map<String, String> column : (List<Map<String, String>>) form.getOrDefault("columns", Collections.emptyList())) {
            columns.add(new ListColumn(column.get("key"), new LocaleString(column.get("caption"))));
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        fireList(plugin -> plugin.beforeCreateListColumns(args));
    }

    public List<IListColumn> getListColumns() {
        return columns;
    }

    @Override
    public void refresh() {
        ListShowParameter parameter = getFormShowParameter();
        lastFilter = new SetFilterEvent(new ArrayList<>(parameter.getListFilterParameter().getQFilters()));
        fireList(plugin -> plugin.setFilter(lastFilter));
    }

    /** The rows the list shows: the key fields of its columns under the plugins' filters and order. */
    public DynamicObjectCollection getListRows() {
        refresh();
        StringBuilder fields = new StringBuilder("id");
        for (IListColumn column : columns) {
            fields.append(',').append(column.getListFieldKey());
        }
        return Query.query(getBillFormId(), fields.toString(), lastFilter.getQFilters().toArray(new QFilter[0]), lastFilter.getOrderBy(), -1);
    }

    /** The filter event of the last query, as the plugins left it. */
    public SetFilterEvent getLastFilter() {
        return lastFilter;
    }

    /** The user opens a row (or, with a null pk, a new bill) from the list. */
    public void showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(bill);
        fireList(plugin -> plugin.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(bill);
        }
    }
}
