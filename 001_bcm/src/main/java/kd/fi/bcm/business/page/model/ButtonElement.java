package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.control.ButtonAp;

/**
 * Page element for a button: its sign is the button's key, its name the caption. A button binds
 * no data, so bindCtrlMapping adds nothing.
 */
public class ButtonElement extends Element {

    private static final long serialVersionUID = 1L;

    private boolean showLabel = true;
    private String textAlign;
    private String fieldTextAlign;

    public ButtonElement(String sign, String name) {
        setSign(sign);
        setName(name);
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** The alignment of the caption inside the button. */
    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    @Override
    public void addToFront() {
        ButtonAp ap = new ButtonAp();
        // Id and key both take the sign, so Page.bindTo and the runtime Button find the control
        // under the same key.
        ap.setId(getSign());
        ap.setKey(getSign());
        ap.setName(new LocaleString(getName()));
        ap.setShowLabel(showLabel);
        // A field alignment, when set, wins over textAlign; with neither set, the layout gets
        // null.
        ap.setTextAlign(fieldTextAlign != null ? fieldTextAlign : textAlign);
        setDefaultStyle(ap);
        // The area must be set, as Area.addElement does; a button placed only in an entry would
        // throw NullPointerException here.
        getArea().getContainerap().getItems().add(ap);
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
    }

    @Override
    public Control getControl(IFormView view) {
        return new Button(getSign());
    }
}
