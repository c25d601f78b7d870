// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
