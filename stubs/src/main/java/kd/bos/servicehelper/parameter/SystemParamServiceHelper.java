/*
 * Stand-in for the host platform's application parameters: values by application and org, kept in
 * memory.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMETERS = new HashMap<>();

    public static synchronized void saveAppParameter(String appId, long orgId, long accountBookId, Object viewType, Map<String, Object> values) {
        PARAMETERS.computeIfAbsent(appId + "/" + orgId, k -> new HashMap<>()).putAll(values);
    }

    /** A parameter of an application for an org, or null. */
    public static synchronized Object getAppParameter(String appId, long orgId, String name) {
        Map<String, Object> values = PARAMETERS.get(appId + "/" + orgId);
        return values == null ? null : values.get(name);
    }

    public static synchronized void clear() {
        PARAMETERS.clear();
    }
}
