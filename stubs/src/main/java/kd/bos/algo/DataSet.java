/*
 * Stand-in for the host platform's data set: the rows of one query, read once.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(List<DynamicObject> objects) {
        List<Row> list = new ArrayList<>();
        for (DynamicObject object : objects) {
            list.add(new Row(object));
        }
        this.rows = list.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        // nothing is held open
    }
}
