/*
 * Stand-in for the host platform's event in which list plugins add filters and set the order.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final List<QFilter> qFilters;
    private String orderBy;
    private String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** The event of a filter column's picker: the field it filters by. */
    public SetFilterEvent(String fieldName) {
        this(new ArrayList<>());
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
