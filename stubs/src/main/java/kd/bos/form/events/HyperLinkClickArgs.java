/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.EventObject;

/** The user clicked a hyperlink cell of a list. */
public class HyperLinkClickArgs extends EventObject {
    public HyperLinkClickArgs(Object source) {
        super(source);
    }
}
