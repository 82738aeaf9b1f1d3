/*
 * Stand-in for the host platform's delete helper: deletes rows straight from the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] objects = Query.load(entityName, filters, null);
        for (DynamicObject object : objects) {
            Store.delete(Metadata.entity(entityName), (Long) object.getPkValue());
        }
        return objects.length;
    }

    public static void delete(String entityName, Object[] pks) {
        delete(entityName, new QFilter[] {new QFilter("id", "in", pks)});
    }
}
