/*
 * Stand-in for the host platform's shared cache: values by key within this process; an expiry
 * time drops a value once passed.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    public synchronized Object get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    public synchronized void expireAfter(String key, int seconds) {
        expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
    }
}
