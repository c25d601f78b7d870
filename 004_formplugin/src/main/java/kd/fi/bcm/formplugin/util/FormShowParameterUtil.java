package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;

/**
 * Builds the parameter a form is opened with.
 */
public class FormShowParameterUtil {

    /**
     * The form of the id shown the given way, with its caption and inline style when given, the
     * callback to the opener and the custom parameters.
     */
    public static FormShowParameter getFormShowParameter(String formId, ShowType showType, String caption, CloseCallBack closeCallBack,
            StyleCss styleCss, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The show type is always set, even when it is null.
        parameter.getOpenStyle().setShowType(showType);
        // A null caption, style or parameter map leaves the parameter's own default in place.
        if (caption != null) {
            parameter.setCaption(caption);
        }
        if (styleCss != null) {
            parameter.getOpenStyle().setInlineStyleCss(styleCss);
        }
        // Set even when null, which leaves no callback.
        parameter.setCloseCallBack(closeCallBack);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        return parameter;
    }
}
