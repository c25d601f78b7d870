// Stand-in for the host platform's distributed lock: in-process locks by key; a reentrant one may be taken again by
// the thread that holds it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    /** key -> the lock that holds it. */
    private static final Map<String, DLock> HELD = new HashMap<String, DLock>();

    private final String key;
    private final boolean reentrant;
    private Thread owner;
    private int count;

    private DLock(String key, boolean reentrant) {
        this.key = key;
        this.reentrant = reentrant;
    }

    public static DLock create(String key) {
        return new DLock(key, false);
    }

    public static DLock create(String key, String description) {
        return new DLock(key, false);
    }

    public static DLock createReentrant(String key, String description) {
        return new DLock(key, true);
    }

    /** Fast mode of the host's lock (no lease renewal); the in-process lock is the same lock. */
    public DLock fastMode() {
        return this;
    }

    /** Takes the lock, waiting as long as another holder keeps it. */
    public void lock() {
        tryLock(Long.MAX_VALUE / 2);
    }

    /** Takes the lock if no other holder keeps it, without waiting. */
    public boolean tryLock() {
        return tryLock(0);
    }

    /** Takes the lock, waiting at most that many milliseconds; false when another holder keeps it. */
    public boolean tryLock(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (HELD) {
            while (true) {
                DLock holder = HELD.get(key);
                if (holder == null || (reentrant && holder.reentrant && holder.owner == Thread.currentThread())) {
                    DLock taken = holder == null ? this : holder;
                    taken.owner = Thread.currentThread();
                    taken.count++;
                    HELD.put(key, taken);
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HELD.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Gives the lock back if this thread holds it. */
    public void unlock() {
        synchronized (HELD) {
            DLock holder = HELD.get(key);
            if (holder != null && holder.owner == Thread.currentThread() && (holder == this || reentrant)) {
                if (--holder.count == 0) {
                    holder.owner = null;
                    HELD.remove(key);
                    HELD.notifyAll();
                }
            }
        }
    }

    /** Gives the lock back if this lock still holds it. */
    @Override
    public void close() {
        synchronized (HELD) {
            if (HELD.get(key) == this && owner == Thread.currentThread()) {
                count = 0;
                owner = null;
                HELD.remove(key);
                HELD.notifyAll();
            }
        }
    }
}
