// Stand-in for the host platform: a handle on a transaction, owning it or joined to it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;

    /** The handle that started the transaction; null when this handle started it. */
    private final TXHandle owner;

    private boolean rollback;

    private boolean closed;

    TXHandle(Connection connection) {
        this.connection = connection;
        this.owner = null;
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    TXHandle(TXHandle outer) {
        this.connection = outer.connection;
        this.owner = outer;
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        if (owner == null) {
            rollback = true;
        } else {
            owner.markRollback();
        }
    }

    /** Closing the handle that started the transaction commits it, or rolls it back when marked. */
    @Override
    public void close() {
        if (closed || owner != null) {
            closed = true;
            return;
        }
        closed = true;
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        } finally {
            TX.ended(this);
            try {
                connection.close();
            } catch (SQLException ignored) {
                // the transaction has ended either way
            }
        }
    }
}
