/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

import kd.bos.metadata.form.ControlAp;

/** The design of an image: its picture key, corner radius and flex grow/shrink. */
public class ImageAp extends ControlAp<Control> {
    private String imageKey;
    private String radius;
    private int grow = 1;
    private int shrink = 1;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        put(control, "imageKey", imageKey);
        put(control, "radius", radius);
        control.put("grow", grow);
        control.put("shrink", shrink);
        return control;
    }
}
