package kd.fi.bcm.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A rule script that names what does not exist, such as an unknown member or dimension.
 */
public class ScriptAnalyzeException extends KDBizException {
    private static final long serialVersionUID = 1L;

    /**
     * The message is the only detail carried; no cause is chained.
     */
    public ScriptAnalyzeException(String message) {
        super(message);
    }
}
