/*
 * Reports to apply, keyed by remote (outer) id, in the order they were collected.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SyncOutterObject {
    private final List<String> outterList = new ArrayList<>();
    private final Map<String, DynamicObject> outterMap = new HashMap<>();

    public List<String> getOutterList() {
        return outterList;
    }

    public Map<String, DynamicObject> getOutterMap() {
        return outterMap;
    }
}
