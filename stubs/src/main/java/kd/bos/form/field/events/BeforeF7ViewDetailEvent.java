/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field.events;

import java.util.EventObject;

/** The user asks to see the record a base data field holds. */
public class BeforeF7ViewDetailEvent extends EventObject {
    private final int rowKey;
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, int rowKey, Object pkId) {
        super(source);
        this.rowKey = rowKey;
        this.pkId = pkId;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
