// Stand-in for the host platform's attachment panel control (files are uploaded into it).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.AttachmentMarkListener;

/** Files are uploaded into it as into an image button ({@link Image}); it also takes mark listeners. */
public class AttachmentPanel extends Image {

    private final transient List<AttachmentMarkListener> markListeners = new ArrayList<AttachmentMarkListener>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        markListeners.add(listener);
    }
}
