// Stand-in for the host platform's one-argument callback.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {

    void accept(T t);
}
