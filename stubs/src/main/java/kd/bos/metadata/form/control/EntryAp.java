// Stand-in for the host platform's design layout of an entry grid: its column layouts.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<ControlAp>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid(getKey());
        for (ControlAp item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }
}
