// Stand-in for the host platform's listener of progress bar ticks (the host's name, with its three s).
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
