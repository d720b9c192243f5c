/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A custom (client-side) control; the stand-in keeps the data sent to it. */
public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();
    private String lock;

    public CustomControl(String key) {
        super(key);
    }

    /** Sends the data to the client control. */
    public void setData(Object data) {
        sent.add(data);
        if (clientViewProxy != null) {
            clientViewProxy.invokeControlMethod(key, "setData", data);
        }
    }

    public List<Object> getSent() {
        return sent;
    }

    /** The bill statuses in which the control is locked (new, edit, view, submit, audit), as its metadata says. */
    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
