// Stand-in for the host platform's base data field: a field holding a row of another entity, picked with F7.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final transient List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<BeforeF7SelectListener>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Stand-in helper: how many listeners the picker's opening has. */
    public int getBeforeF7SelectListenerCount() {
        return beforeF7SelectListeners.size();
    }
}
