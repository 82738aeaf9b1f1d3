/*
 * Stand-in for the host platform's multi-language text: values by locale; the current locale
 * (RequestContext) gives the value that is read and written by default.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get(RequestContext.get().getLang());
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
