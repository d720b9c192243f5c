/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Raised when an imported row is about to fill a new record. */
public class InitImportDataEventArgs extends EventObject {
    public InitImportDataEventArgs(Object source) {
        super(source);
    }
}
