// Stand-in for the host platform's listener that sets the filter of a list before it loads.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
