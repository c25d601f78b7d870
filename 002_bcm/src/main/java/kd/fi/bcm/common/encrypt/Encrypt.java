package kd.fi.bcm.common.encrypt;

/**
 * Encodes a text into a fixed form, e.g. a lock key into one the mutex accepts.
 */
public interface Encrypt {

    /**
     * The same text must always give the same result for it to serve as a key.
     */
    String ecode(String text);
}
