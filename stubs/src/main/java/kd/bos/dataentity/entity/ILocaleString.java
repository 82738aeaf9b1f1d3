/*
 * Stand-in for the host platform's multi-language text: values by locale.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    default String getItem(String lang) {
        return get(lang);
    }

    default void setItem(String lang, String value) {
        put(lang, value);
    }
}
