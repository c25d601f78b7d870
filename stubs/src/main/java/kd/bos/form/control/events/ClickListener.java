// Stand-in for the host platform's listener of clicks on a control (a button).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);
}
