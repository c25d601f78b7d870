// Stand-in for the host platform's item-class field: a base data field whose entity another field names.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {

    private boolean f7MultipleSelect;

    /** Whether the F7 picker lets several rows be picked. */
    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }
}
