// Stand-in for the host platform's design layout of a field: title, style and the field it shows.
package kd.bos.metadata.form.control;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    private Field field;
    private boolean fireUpdEvt;
    private boolean showTitle;
    private String lock;
    private int fieldStyle;
    private Tips ctlTips;
    private String foreColor;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return fireUpdEvt;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The states the field is locked in, e.g. "new,edit,view". */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public int getFieldStyle() {
        return fieldStyle;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The field's control, under the key of the field. */
    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = field.createEditor();
        edit.setKey(field.getKey());
        return edit;
    }
}
