// Stand-in for the host platform's progress bar: it ticks while started and tells its listeners on each tick.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;

    public ProgressBar() {
    }

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Stand-in helper: the client's next tick; the listeners get it while the bar runs. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent evt = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(evt);
        }
    }
}
