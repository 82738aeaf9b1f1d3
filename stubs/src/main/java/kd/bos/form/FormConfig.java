/*
 * Stand-in for the host platform's form configuration.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private LocaleString caption;
    private String listFormId;

    public String getListFormId() {
        return listFormId;
    }

    public void setListFormId(String listFormId) {
        this.listFormId = listFormId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
