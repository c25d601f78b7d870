// Stand-in for the host platform's listener of an attachment panel's uploads.
package kd.bos.form.control.events;

public interface UploadListener {

    /** Before the upload is taken; setCancel(true) refuses it. */
    default void upload(UploadEvent evt) {
    }

    /** The upload was taken. */
    default void afterUpload(UploadEvent evt) {
    }
}
