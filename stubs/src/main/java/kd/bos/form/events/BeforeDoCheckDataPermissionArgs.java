/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Raised before the platform checks the user's data permission on the opened record, or, with an operation as
 * its source, on the records the operation works on; a plug-in may cancel with a message.
 */
public class BeforeDoCheckDataPermissionArgs extends EventObject {
    private ListSelectedRowCollection listSelectedData;
    private boolean skipCheckDataPermission;
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoCheckDataPermissionArgs(Object source) {
        super(source);
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public boolean isSkipCheckDataPermission() {
        return skipCheckDataPermission;
    }

    public void setSkipCheckDataPermission(boolean skipCheckDataPermission) {
        this.skipCheckDataPermission = skipCheckDataPermission;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
