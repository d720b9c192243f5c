/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.db.tx;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** A transaction over the store: a rollback puts back the records saved in it. */
public class TXHandle implements AutoCloseable {
    private final Map<DynamicObject, DynamicObject> before = new LinkedHashMap<>();
    private boolean rollback;

    /** Notes a record's state before the transaction saves it (null for a new record). */
    public void saving(DynamicObject row, DynamicObject old) {
        before.putIfAbsent(row, old);
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            before.forEach((row, old) -> Store.current().remove(row, old));
        }
        TX.end(this);
    }
}
