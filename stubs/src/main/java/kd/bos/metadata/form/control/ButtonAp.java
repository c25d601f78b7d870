// Stand-in for the host platform's design layout of a button: its caption shown or not and its text alignment.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {

    private boolean showLabel = true;
    private String textAlign;

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public Control buildRuntimeControl() {
        return new Button(getKey());
    }
}
