// Stand-in for the host platform's listener of an item removed from a list of picked items.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void remove(F7SelectedListRemoveEvent evt);
}
