/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: once started, the client asks its listeners for the progress at each tick. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** A tick of the client: while started, the listeners give the progress. */
    public void tick() {
        if (started) {
            ProgressEvent event = new ProgressEvent(this);
            listeners.forEach(listener -> listener.onProgress(event));
            percent = event.getProgress();
        }
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
