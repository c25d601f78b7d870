// Stand-in for the host platform's check box field control: its field holds false until it is set.
package kd.bos.form.field;

public class CheckBoxEdit extends FieldEdit {

    public CheckBoxEdit() {
        setDefaultValue(Boolean.FALSE);
    }
}
