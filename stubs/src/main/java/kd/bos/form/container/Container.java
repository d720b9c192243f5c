/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A panel (or the form's root) holding other controls. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private boolean collapse;
    private String backgroundImg;

    public Container(String key) {
        super(key);
    }

    /** A click on the panel goes to the plug-in listening to it. */
    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        ((kd.bos.form.plugin.AbstractFormPlugin) listener).addClickListeners(getKey());
    }

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls described as by BarItemAp.createControl ("id" is the key) at the end. */
    public void addControls(List<Map<String, Object>> controls) {
        insertControls(items.size(), controls);
    }

    /** Toolbar items (as the client draws them) put in at that position; their keys join the items. */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        for (Map<String, Object> control : controls) {
            items.add(Math.min(index++, items.size()), new Control((String) control.get("id")));
        }
    }

    public void deleteControls(String... keys) {
        List<String> deleted = List.of(keys);
        items.removeIf(item -> deleted.contains(item.getKey()));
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
