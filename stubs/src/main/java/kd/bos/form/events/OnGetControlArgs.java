// Stand-in for the host platform's event of a control being handed out by the view (its key).
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {

    private final String key;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    /** The key of the control asked for. */
    public String getKey() {
        return key;
    }
}
