package kd.fi.bcm.common;

/**
 * A value a lambda may replace: holds one record, read and set in place.
 */
public class Recorder<T> {

    /**
     * A plain field, not volatile: a value set on another thread needs outside synchronization to
     * be seen.
     */
    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
