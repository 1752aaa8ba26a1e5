// Stand-in for the host platform: thread-bound transactions on the one database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's open transaction, or starts one. */
    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        return current == null ? requiresNew() : new TXHandle(current);
    }

    public static TXHandle beginRequired() {
        return required();
    }

    /** Starts a transaction on a connection of its own, whatever is open. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(DB.openConnection());
        OPEN.get().push(handle);
        return handle;
    }

    /** The connection of the thread's innermost open transaction, or null. */
    public static Connection currentConnection() {
        TXHandle current = OPEN.get().peek();
        return current == null ? null : current.getConnection();
    }

    static void ended(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
