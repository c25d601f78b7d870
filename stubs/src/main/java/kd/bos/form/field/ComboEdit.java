// Stand-in for the host platform's combo box field: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
    }

    /** Stand-in helper: the items offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
