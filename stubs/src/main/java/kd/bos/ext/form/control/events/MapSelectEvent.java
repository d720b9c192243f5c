/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.form.control.events;

import java.util.EventObject;
import java.util.Map;

/** Raised when the user picks a point on a map: the point's city, province, address and so on. */
public class MapSelectEvent extends EventObject {
    private final Map<String, Object> point;

    public MapSelectEvent(Object source, Map<String, Object> point) {
        super(source);
        this.point = point;
    }

    public Map<String, Object> getPoint() {
        return point;
    }
}
