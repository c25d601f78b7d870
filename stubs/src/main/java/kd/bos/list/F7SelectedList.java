// Stand-in for the host platform's list of picked items beside a picker: the items it shows and its remove listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveAllListener> removeAllListeners = new ArrayList<>();

    public F7SelectedList() {
    }

    public F7SelectedList(String key) {
        super(key);
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
        removeAllListeners.add(listener);
    }

    /** Shows the items, in place of those shown before. */
    public void addItems(List<ValueTextItem> values) {
        items.clear();
        items.addAll(values);
    }

    /** Stand-in helper: the items shown. */
    public List<ValueTextItem> getItems() {
        return items;
    }

    /** Stand-in helper: the user removes the item of the value; the listeners get it. */
    public void remove(String value) {
        items.removeIf(item -> item.getValue().equals(value));
        for (F7SelectedListRemoveListener listener : removeListeners) {
            listener.remove(new F7SelectedListRemoveEvent(this, value));
        }
    }

    /** Stand-in helper: the user removes all items; the listeners get it. */
    public void removeAll() {
        items.clear();
        for (F7SelectedListRemoveAllListener listener : removeAllListeners) {
            listener.removeAll(new F7SelectedListRemoveEvent(this, null));
        }
    }
}
