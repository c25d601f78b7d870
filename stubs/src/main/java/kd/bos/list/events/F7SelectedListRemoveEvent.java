// Stand-in for the host platform's event of items removed from a list of picked items.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    /** The value of the item removed; null when all are removed. */
    public Object getParam() {
        return param;
    }
}
