// Stand-in for the host platform's error entry of an operation result.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private String title;
    private String message;
    private String errorLevel;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
