// Stand-in for the host platform's transaction starter (over the in-memory ORM store).
package kd.bos.db.tx;

/** Transactions are per thread; see TXHandle for what a rollback restores. */
public final class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<TXHandle>();

    private TX() {
    }

    /** Joins the thread's open transaction, or opens one. */
    public static TXHandle required() {
        TXHandle current = CURRENT.get();
        TXHandle handle = new TXHandle(current, current == null);
        CURRENT.set(handle);
        return handle;
    }

    public static TXHandle required(String name) {
        // The name is ignored here; the host platform's TX takes it as the transaction's name.
        return required();
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Always opens a transaction of its own. */
    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(CURRENT.get(), true);
        CURRENT.set(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        if (CURRENT.get() == handle) {
            if (handle.getOuter() == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(handle.getOuter());
            }
        }
    }
}
