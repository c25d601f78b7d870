// Stand-in for the host platform's toolbar control: it keeps the listeners of its item clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final transient List<ItemClickListener> itemClickListeners = new ArrayList<ItemClickListener>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Stand-in helper: how many listeners the item clicks have. */
    public int getItemClickListenerCount() {
        return itemClickListeners.size();
    }
}
