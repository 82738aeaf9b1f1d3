/*
 * Stand-in for the host platform's event of a search in the list's filter container.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> fastQFilters = new ArrayList<>();

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
