// Stand-in for the host platform's search box control (the user types text and presses enter).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final transient List<SearchEnterListener> enterListeners = new ArrayList<SearchEnterListener>();

    public Search(String key) {
        super(key);
    }

    /** The listener is told when the user presses enter in the box. */
    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Stand-in helper: the user enters the text; every listener gets it. */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : enterListeners) {
            listener.search(event);
        }
    }
}
