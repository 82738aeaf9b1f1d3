/*
 * Stand-in for the host platform's multi-language text: values by locale; the current locale
 * (RequestContext) gives the value that is read and written by default.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().name());
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
