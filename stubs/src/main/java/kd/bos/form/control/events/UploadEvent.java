/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Files of an attachment panel (their urls) that the user uploads or removes. */
public class UploadEvent extends EventObject {
    private final Object[] urls;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    /** The key of the attachment panel. */
    public String getCallbackKey() {
        return ((kd.bos.form.control.Control) getSource()).getKey();
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
