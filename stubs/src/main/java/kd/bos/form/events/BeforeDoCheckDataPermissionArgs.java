/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.EventObject;

/** Raised before the platform checks the user's data permission on the opened record. */
public class BeforeDoCheckDataPermissionArgs extends EventObject {
    public BeforeDoCheckDataPermissionArgs(Object source) {
        super(source);
    }
}
