// Stand-in for the host platform's multi-select combo box field: the items it offers.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
