// Stand-in for the host platform's transaction handle: a rolled-back transaction restores the store.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;

/**
 * The handle that opens a transaction keeps a snapshot of the in-memory store; a handle that joins
 * an open transaction (TX.required inside another one) passes markRollback on to it. Closing the
 * opening handle after markRollback puts the store back to the snapshot.
 */
public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Map<String, List<DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer, boolean opensTransaction) {
        this.outer = outer;
        this.snapshot = opensTransaction ? MemoryStore.snapshot() : null;
    }

    public void markRollback() {
        if (snapshot == null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    public boolean isRollback() {
        return snapshot == null ? outer.isRollback() : rollback;
    }

    TXHandle getOuter() {
        return outer;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (snapshot != null && rollback) {
            MemoryStore.restore(snapshot);
        }
        TX.closed(this);
    }
}
