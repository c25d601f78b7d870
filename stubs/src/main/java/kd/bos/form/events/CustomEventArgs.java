// Stand-in for the host platform's custom control event (raised by a custom control's front end).
package kd.bos.form.events;

public class CustomEventArgs {

    private final Object source;
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        this.source = source;
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public Object getSource() {
        return source;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
