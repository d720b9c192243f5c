/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** The panel of an F7 list holding the rows picked so far. */
public class F7SelectedList extends Control {
    private final List<Object> items = new ArrayList<>();

    public F7SelectedList(String key) {
        super(key);
    }

    public List<Object> getItems() {
        return items;
    }

    public void removeAllItems() {
        items.clear();
    }
}
