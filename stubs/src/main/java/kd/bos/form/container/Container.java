// Stand-in for the host platform's container control: a control holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<Control>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
