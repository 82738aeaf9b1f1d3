/*
 * Stand-in for the host platform's event in which base-data controllers add their filters.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Carries the list parameter and its caller; filters added by addQFilter or to getQfilters' live
 * list accumulate.
 */
public class BaseDataCustomControllerEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListShowParameter listShowParameter;
    private final BasedataControllerSourceEnum sourceEnum;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter, BasedataControllerSourceEnum sourceEnum) {
        super(source);
        this.listShowParameter = listShowParameter;
        this.sourceEnum = sourceEnum;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public BasedataControllerSourceEnum getSourceEnum() {
        return sourceEnum;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addQFilter(QFilter filter) {
        qfilters.add(filter);
    }
}
