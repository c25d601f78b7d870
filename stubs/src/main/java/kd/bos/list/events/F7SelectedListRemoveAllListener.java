// Stand-in for the host platform's listener of all items removed from a list of picked items.
package kd.bos.list.events;

public interface F7SelectedListRemoveAllListener {

    void removeAll(F7SelectedListRemoveEvent evt);
}
