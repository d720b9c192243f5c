/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** The design of a flex panel holding other controls' designs. */
public class FlexPanelAp extends ControlAp<Container> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean wrap;
    private String direction;
    private String alignItems;
    private String justifyContent;
    private String customeStyles;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    /** Custom CSS (base64 of a JSON); the client applies it, the stand-in keeps it. */
    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    public String getCustomeStyles() {
        return customeStyles;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "direction", direction);
        put(control, "wrap", wrap ? "wrap" : null);
        put(control, "alignItems", alignItems);
        put(control, "justifyContent", justifyContent);
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }

    @Override
    public Control buildRuntimeControl() {
        Container container = new Container(getKey());
        items.forEach(item -> container.getItems().add(item.buildRuntimeControl()));
        return container;
    }
}
