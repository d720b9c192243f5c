/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

/** The state of a record: whether it came from the database and which fields the user changed. */
public class DataEntityState {
    private boolean fromDatabase;
    private final Set<Integer> bizChanged = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }
}
