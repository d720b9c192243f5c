/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A panel (or the form's root) holding other controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private final List<java.util.Map<String, Object>> inserted = new ArrayList<>();
    private boolean collapse;
    private String backgroundImg;

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    /** Toolbar items (as the client draws them) put in at that position. */
    public void insertControls(int index, List<java.util.Map<String, Object>> controls) {
        inserted.addAll(Math.min(index, inserted.size()), controls);
    }

    public List<java.util.Map<String, Object>> getInserted() {
        return inserted;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }
}
