// Stand-in for the host platform's link in a message box: its text fills a #{n} placeholder, its value comes back on click.
package kd.bos.form;

public class MessageBoxLink {

    private String text;
    private Object value;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Returned as the custom value of the box's closed event when the link is clicked. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
