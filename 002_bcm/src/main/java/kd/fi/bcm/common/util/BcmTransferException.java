package kd.fi.bcm.common.util;

import kd.bos.exception.KDBizException;

/**
 * An error raised on the way through a consolidation step, carrying the messages gathered there.
 */
public class BcmTransferException extends KDBizException {

    private static final long serialVersionUID = 1L;

    /**
     * The gathered messages travel only as this one text.
     */
    public BcmTransferException(String message) {
        super(message);
    }
}
