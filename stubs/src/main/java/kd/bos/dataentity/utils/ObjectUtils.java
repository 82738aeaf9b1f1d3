/*
 * Stand-in for the host platform's object helpers.
 */
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    /** Null, a blank string, an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return StringUtils.isBlank(value);
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        } else if (value != null && value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return value == null;
    }
}
