/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

/** A vector image (an icon) on a form. */
public class Vector extends Control {
    public Vector(String key) {
        super(key);
    }
}
