// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<Object>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<OperateErrorInfo>();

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

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    /** Adding an error marks the result as failed. */
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
        success = false;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
