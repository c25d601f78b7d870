// Stand-in for the host platform's image control (an image button files are uploaded through).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    private final transient List<UploadListener> uploadListeners = new ArrayList<UploadListener>();

    public Image(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** Stand-in helper: the user uploads the files (their urls); the listeners may refuse it, else they get afterUpload. Returns whether it was taken. */
    public boolean upload(Object[] urls) {
        UploadEvent event = new UploadEvent(this, urls);
        for (UploadListener listener : uploadListeners) {
            listener.upload(event);
        }
        if (event.isCancel()) {
            return false;
        }
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(event);
        }
        return true;
    }
}
