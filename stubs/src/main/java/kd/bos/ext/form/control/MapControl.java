/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.events.MapSelectEvent;
import kd.bos.ext.form.control.events.MapSelectListener;
import kd.bos.form.control.Control;

/** A map control: the user picks a point on it. */
public class MapControl extends Control {
    private final List<MapSelectListener> selectListeners = new ArrayList<>();

    public MapControl(String key) {
        super(key);
    }

    public void addSelectListener(MapSelectListener listener) {
        selectListeners.add(listener);
    }

    /** The user picks that point. */
    public void select(Map<String, Object> point) {
        selectListeners.forEach(listener -> listener.select(new MapSelectEvent(this, point)));
    }
}
