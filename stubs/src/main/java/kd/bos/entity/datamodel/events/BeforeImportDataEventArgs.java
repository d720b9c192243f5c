/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/** Raised before an imported row is written into a record. */
public class BeforeImportDataEventArgs extends EventObject {
    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }
}
