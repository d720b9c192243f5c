/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.filter.events;

import java.util.EventObject;

/** Raised when the list's filter panel is laid out: flat or folded. */
public class SetFilterContainerFlatEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public SetFilterContainerFlatEvent(Object source) {
        super(source);
    }
}
