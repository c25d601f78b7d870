// Stand-in for the host platform's parameters a form was opened with.
package kd.bos.form;

public class FormShowParameter {

    private String formId;
    private String appId;
    private final java.util.Map<String, Object> customParams = new java.util.LinkedHashMap<String, Object>();
    private CloseCallBack closeCallBack;

    /** The custom parameters the form is opened with. */
    private String pageId;

    /** The page id of the form to show; made once, when first asked for. */
    public String getPageId() {
        if (pageId == null) {
            pageId = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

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

    /** Puts every custom parameter of the map. */
    public void setCustomParams(java.util.Map<String, Object> params) {
        customParams.putAll(params);
    }

    /** The app whose service runs the form (its app id). */
    public String getServiceAppId() {
        return appId;
    }

    private final OpenStyle openStyle = new OpenStyle();
    private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;
    private String caption;

    /** Whether the form opens to add, edit or view. */
    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    /** The title the form opens with, or null for its own. */
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** How the form opens (modal, new tab ...). */
    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private String parentFormId;

    /** The form id of the form this one is opened from, or null. */
    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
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
