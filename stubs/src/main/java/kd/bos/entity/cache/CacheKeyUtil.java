/*
 * Stand-in for the host platform's cache key helper: one account here.
 */
package kd.bos.entity.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return "default";
    }
}
