// Stand-in for the host platform's event raised when enter is pressed in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    /** The text in the box. */
    public String getText() {
        return text;
    }
}
