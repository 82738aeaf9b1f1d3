/*
 * Stand-in for the host platform's show-parameter helper.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp) {
        return createShowListForm(billFormId, isLookUp, 0, true);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        parameter.setF7Style(f7Style);
        return parameter;
    }
}
