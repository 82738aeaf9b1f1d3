/*
 * Stand-in for the host platform's form metadata: a form's configuration, its caption being its
 * id (the stand-in holds no texts).
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setCaption(new LocaleString(formId));
        return config;
    }

    /** A list's configuration: its list form is <formId>_list. */
    public static FormConfig getListFormConfig(String formId) {
        FormConfig config = getFormConfig(formId);
        config.setListFormId(formId + "_list");
        return config;
    }
}
