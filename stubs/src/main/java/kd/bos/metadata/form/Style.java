/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** A control's style: border, padding and margin. */
public class Style {
    private Border border;
    private Padding padding;
    private Margin margin;

    public void setBorder(Border border) {
        this.border = border;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    /** The parts set, as the client reads them. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (border != null) {
            map.put("border", border.getSides());
        }
        if (padding != null) {
            map.put("padding", padding.getSides());
        }
        if (margin != null) {
            map.put("margin", margin.getSides());
        }
        return map;
    }
}
