/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Listens to clicks on a control; the event's source is the control. */
public interface ClickListener {
    void click(EventObject evt);
}
