// Stand-in for the host platform's thread-local factory.
package kd.bos.util;

import java.util.function.Supplier;

public final class ThreadLocals {

    private ThreadLocals() {
    }

    /** A thread-local whose value is created by the supplier on first access in each thread. */
    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return ThreadLocal.withInitial(initial);
    }
}
