/*
 * Stand-in for the host platform's page cache: strings kept per page id, so a page can reach the
 * cache of another (its parent) by id.
 */
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        synchronized (PAGES) {
            values = PAGES.computeIfAbsent(pageId, k -> new HashMap<>());
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
