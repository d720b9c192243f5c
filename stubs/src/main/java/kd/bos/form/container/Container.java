/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A panel or toolbar holding other controls. */
public class Container extends Control {
    private final List<Map<String, Object>> inserted = new ArrayList<>();
    private boolean collapse;

    public Container(String key) {
        super(key);
    }

    public void insertControls(int index, List<Map<String, Object>> items) {
        inserted.addAll(Math.min(index, inserted.size()), items);
    }

    public List<Map<String, Object>> getInserted() {
        return inserted;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
