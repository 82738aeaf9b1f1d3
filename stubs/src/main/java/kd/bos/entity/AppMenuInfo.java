/*
 * Stand-in for the host platform's application menu metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private String formId;
    private String paramType;
    private String params;
    private LocaleString name;

    public AppMenuInfo(String formId, String paramType, String params, LocaleString name) {
        this.formId = formId;
        this.paramType = paramType;
        this.params = params;
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParams() {
        return params;
    }

    public LocaleString getName() {
        return name;
    }
}
