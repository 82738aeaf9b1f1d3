/*
 * Stand-in for the host platform's portal: opens an application page's form.
 */
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class OpenPageUtils {
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("formnumber"));
        view.showForm(parameter);
    }
}
