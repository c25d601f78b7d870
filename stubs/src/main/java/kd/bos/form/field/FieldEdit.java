// Stand-in for the host platform's field control: a control bound to a field of the view's model.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private IDataModel model;
    private IFormView view;
    private String entryKey;
    private Object defaultValue;

    /** The model the control is bound to (not part of the control's printed state). */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** The view the control is in (not part of the control's printed state). */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The entry the field belongs to, or null for a header field. */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Stand-in helper: the value the field holds until it is set (its view's default), null for none. */
    @com.alibaba.fastjson.annotation.JSONField(serialize = false)
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
