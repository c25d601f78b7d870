// Stand-in for the host platform's parameters a form was opened with.
package kd.bos.form;

public class FormShowParameter {

    private String formId;
    private String appId;
    private final java.util.Map<String, Object> customParams = new java.util.LinkedHashMap<String, Object>();
    private CloseCallBack closeCallBack;

    /** The custom parameters the form is opened with. */
    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
