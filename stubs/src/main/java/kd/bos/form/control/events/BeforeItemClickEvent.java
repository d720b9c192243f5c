/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** A toolbar item about to run its click. */
public class BeforeItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private String operationKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        this(source, itemKey);
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
