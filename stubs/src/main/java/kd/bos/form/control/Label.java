/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/** A label showing a text; a clickable one tells its click listeners. */
public class Label extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private String text;

    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the label. */
    public void fireClick() {
        clickListeners.forEach(listener -> listener.click(new EventObject(this)));
    }
}
