// Stand-in for the host platform's form control base (a control known by its key).
package kd.bos.form.control;

public class Control {

    private String key;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private final transient java.util.List<kd.bos.form.control.events.ClickListener> clickListeners =
            new java.util.ArrayList<kd.bos.form.control.events.ClickListener>();

    /** The listener is told when the control is clicked. */
    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Stand-in helper: how many listeners the clicks have. */
    public int getClickListenerCount() {
        return clickListeners.size();
    }
}
