/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** A custom (client-drawn) control: the data sent to it, and the bill statuses in which it is locked. */
public class CustomControl extends Control {
    private Object data;
    private String lock;

    public CustomControl(String key) {
        super(key);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
