/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

/** An image button; as an upload button it tells its listeners of the files uploaded. */
public class Image extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public Image(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return listeners;
    }
}
