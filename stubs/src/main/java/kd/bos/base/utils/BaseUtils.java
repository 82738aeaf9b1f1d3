/*
 * Stand-in for the host platform's base-data helpers. The fuzzy-search configuration of a form is
 * read from the "fuzzySearch" part of its form file: field key -> iscombolistshow, issearch,
 * fieldwidth.
 */
package kd.bos.base.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Metadata;

public class BaseUtils {
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> getFuzzySearchPropConfig(String formId) {
        Map<String, Map<String, Object>> config = new HashMap<>();
        Map<String, Object> form = formId == null ? null : Metadata.file("form", formId);
        if (form != null && form.get("fuzzySearch") != null) {
            ((Map<String, Map<String, Object>>) form.get("fuzzySearch")).forEach((field, values) -> {
                Map<String, Object> copy = new HashMap<>();
                values.forEach((k, v) -> copy.put(k, v instanceof Number ? new BigDecimal(v.toString()) : v));
                config.put(field, copy);
            });
        }
        return config;
    }
}
