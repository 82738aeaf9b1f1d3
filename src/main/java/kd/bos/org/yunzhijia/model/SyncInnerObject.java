/*
 * Reports to apply, keyed by local (inner) id, in the order they were collected.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SyncInnerObject {
    private final List<Long> innerList = new ArrayList<>();
    private final Map<Long, DynamicObject> innerMap = new HashMap<>();

    public List<Long> getInnerList() {
        return innerList;
    }

    public Map<Long, DynamicObject> getInnerMap() {
        return innerMap;
    }
}
