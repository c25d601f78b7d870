// Stand-in for the host platform's event of an attachment upload (the uploaded files' url maps).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** The uploaded files, each a map (url, name, uid, size, type, ...). */
    public Object[] getUrls() {
        return urls;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** Refuses the upload. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
