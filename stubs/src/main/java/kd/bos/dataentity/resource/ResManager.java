/*
 * Stand-in for the host platform's resource manager. It holds no message texts: it answers the
 * resource key followed by its arguments.
 */
package kd.bos.dataentity.resource;

import java.util.Arrays;

public class ResManager {
    public static String getKDString(String key, String project, Object... args) {
        return format(key, args);
    }

    public static String format(String key, Object... args) {
        return args == null || args.length == 0 ? key : key + Arrays.toString(args);
    }
}
