/*
 * Stand-in for the remote directory's records other than departments, as the directory file
 * lists them: "users", "charges" (department heads), "partjobs", "superiors", "suppliers",
 * "supplierCharges" and "supplierContacts" (each by supplier "code"). The services read copies.
 */
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.yzj.model.YzjData;

final class YzjDirectoryData {
    private static final Map<String, List<Map<String, Object>>> LISTS = new HashMap<>();

    private YzjDirectoryData() {
    }

    @SuppressWarnings("unchecked")
    static synchronized void load(Map<String, Object> directory) {
        LISTS.clear();
        for (String key : new String[] {"users", "charges", "partjobs", "superiors", "suppliers", "supplierCharges", "supplierContacts"}) {
            LISTS.put(key, directory == null ? new ArrayList<>() : (List<Map<String, Object>>) directory.getOrDefault(key, new ArrayList<>()));
        }
    }

    static synchronized YzjData read(String key, Predicate<Map<String, Object>> filter) {
        YzjData data = new YzjData();
        for (Map<String, Object> record : LISTS.getOrDefault(key, new ArrayList<>())) {
            if (filter.test(record)) {
                data.getDataList().add(new HashMap<>(record));
            }
        }
        return data;
    }
}
