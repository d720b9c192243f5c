/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A panel (or the form's root) holding other controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private String backgroundImg;

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }
}
