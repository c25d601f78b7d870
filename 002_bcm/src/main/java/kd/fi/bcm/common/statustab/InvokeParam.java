/*
 * Serializable payload that ICustomStatusTabAp.invokeFrontMethod hands to CustomControl.setData.
 * It carries a per-call unique id, the front-end method name, the data, and the event name the
 * front end calls back with when it finishes.
 */
package kd.fi.bcm.common.statustab;

import java.io.Serializable;

/**
 * InvokeParam
 * 后端调用前端方法时传送的参数描述。
 */
public class InvokeParam implements Serializable {
    private static final long serialVersionUID = -1L;
    private String uuidString;
    private String frontMethod;
    /**
     * Set by the caller to a two-element array: the operation data and the focus tab id.
     */
    private Object dataObject;
    private String callbackEndMethod;

    public void setFrontMethod(String frontMethod) {
        this.frontMethod = frontMethod;
    }

    public void setDataObject(Object dataObject) {
        this.dataObject = dataObject;
    }

    public void setCallbackEndMethod(String callbackEndMethod) {
        this.callbackEndMethod = callbackEndMethod;
    }

    public String getFrontMethod() {
        return frontMethod;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public String getCallbackEndMethod() {
        return callbackEndMethod;
    }

    public String getUuidString() {
        return uuidString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }
}
