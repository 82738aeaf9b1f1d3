/*
 * Stand-in for the host platform's transaction handle: on the one store connection, a transaction
 * opened outside any other commits or rolls back on close; inside another it joins it.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private boolean rollback;

    TXHandle() {
        try {
            Connection connection = Store.connection();
            owner = connection.getAutoCommit();
            if (owner) {
                connection.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!owner) {
            return;
        }
        try {
            Connection connection = Store.connection();
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
