/*
 * Stand-in for the host platform's base-data helpers. The fuzzy-search configuration of a form is
 * read from the "fuzzySearch" part of its form file: field key -> iscombolistshow, issearch,
 * fieldwidth. The enabled languages are those of kd.bos.lang.Lang; sync to the remote directory
 * follows its configuration.
 */
package kd.bos.base.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.Metadata;
import kd.bos.lang.Lang;
import kd.bos.yzj.config.YzjConfigServiceHelper;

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

    /** Language number -> name; the stand-in holds no texts, so a language is named by its number. */
    public static Map<String, String> getEnableLangMap() {
        Map<String, String> languages = new LinkedHashMap<>();
        for (Lang lang : Lang.values()) {
            languages.put(lang.name(), lang.name());
        }
        return languages;
    }

    public static String generateShortUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /** Whether sync with the remote directory can run: its configuration is enabled. */
    public static boolean isSyncYzjAble() {
        return YzjConfigServiceHelper.getParameterConfig().isEnable();
    }

    /** Whether an operation syncs to the remote directory: the caller's mode allows it and the directory is enabled. */
    public static boolean isSyncToYzj(boolean syncModeAllows, OperateOption option) {
        return syncModeAllows && YzjConfigServiceHelper.getParameterConfig().isEnable();
    }

    /** An operation option; the flag asks the host to skip its permission check. */
    public static OperateOption getOperateOption(boolean skipPermission) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(skipPermission));
        return option;
    }
}
