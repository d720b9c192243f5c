/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** One part of a control's style (border, margin or padding) by side; only the sides set reach the client. */
public class Border {
    private final Map<String, String> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("left", left);
    }

    public Map<String, String> getSides() {
        return sides;
    }
}
