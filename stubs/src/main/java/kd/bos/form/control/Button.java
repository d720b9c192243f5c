/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

/** A button. */
public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
