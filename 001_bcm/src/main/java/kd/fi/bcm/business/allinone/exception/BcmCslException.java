package kd.fi.bcm.business.allinone.exception;

/**
 * A consolidation step of an org failed; the message says what went wrong.
 */
public class BcmCslException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so a step can raise it without declaring it.
     */
    public BcmCslException(String message) {
        super(message);
    }
}
