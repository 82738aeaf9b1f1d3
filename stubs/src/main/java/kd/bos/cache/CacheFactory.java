/*
 * Stand-in for the host platform's cache factory: one in-process cache per region.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
