/*
 * A business exception for extension data writes; EDSaveComInfo.checkSize throws it when a row's
 * value or member count differs from its columns or dimensions.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Extension data that cannot be saved or deleted.
 */
public class EDSaveException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EDSaveException(String message) {
        super(message);
    }

    public EDSaveException(ErrorCode errorCode) {
        super(null, errorCode);
    }
}
