// Stand-in for the host platform's design metadata of a text field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {

    private int editStyle;

    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    @Override
    public FieldEdit createEditor() {
        return new TextEdit();
    }
}
