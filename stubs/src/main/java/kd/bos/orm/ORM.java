/*
 * Stand-in for the host platform's ORM: paged queries over the store.
 */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * Ignores algoKey and slices all matching rows in memory; the platform's ORM pages in its
     * database query.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int from, int length) {
        List<DynamicObject> rows = Query.query(entityName, selectFields, filters, orderBy, -1);
        return new DataSet(rows.subList(Math.min(from, rows.size()), Math.min(from + length, rows.size())));
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.load(entityName, filters, null).length;
    }

    public long genLongId(String entityName) {
        return kd.bos.host.Store.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityName);
        }
        return ids;
    }
}
