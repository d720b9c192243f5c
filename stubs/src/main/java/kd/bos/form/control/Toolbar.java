/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import kd.bos.form.container.Container;

/** A toolbar: its items are the bar buttons. */
public class Toolbar extends Container {
    public Toolbar(String key) {
        super(key);
    }
}
