/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/** An attachment panel of a form. */
@SuppressWarnings("unchecked")
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> listeners = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    /** The panel's files as maps (uid, name, url, ...). */
    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    /** Binds a copy of the given list (which may be the panel's own). */
    public void bindData(Object data) {
        List<?> given = new ArrayList<>((List<?>) data);
        attachments.clear();
        for (Object item : given) {
            attachments.add((Map<String, Object>) item);
        }
    }

    public void upload(List<Map<String, Object>> files) {
        attachments.addAll(files);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return listeners;
    }

    /** The field counting the panel's files; none in the stand-in. */
    public String getAttachmentCountField() {
        return null;
    }
}
