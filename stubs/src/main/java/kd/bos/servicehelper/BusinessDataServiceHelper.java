/*
 * Stand-in for the host platform's business data helper: whole data objects of an entity. The
 * stand-in always loads every field, so the selected fields are a subset of what comes back, and it
 * reads the store each time, so it keeps no cache to clear.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Metadata.entity(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.load(entityName, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.load(entityName, filters, orderBy);
    }

    /**
     * Loads every matching object, then clips start and start+limit to the count, so start 10 and
     * limit 5 over 12 objects gives objects 10 and 11, and a start past the end gives none; the
     * platform pages in its database query instead.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObject[] objects = Query.load(entityName, filters, orderBy);
        return java.util.Arrays.copyOfRange(objects, Math.min(start, objects.length), Math.min(start + limit, objects.length));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(pks, type.getName());
    }

    public static DynamicObject[] load(Object[] pks, String entityName) {
        return Query.load(entityName, new QFilter[] {new QFilter("id", "in", pks)}, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objects = Query.load(entityName, new QFilter[] {new QFilter("id", "=", pk)}, null);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = Query.load(entityName, filters, null);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : Query.load(entityName, filters, null)) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : Query.load(entityName, filters, orderBy)) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, new QFilter[] {new QFilter("id", "in", pks)});
    }

    public static void removeCache(MainEntityType entityType) {
        // nothing is cached
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), filters);
    }
}
