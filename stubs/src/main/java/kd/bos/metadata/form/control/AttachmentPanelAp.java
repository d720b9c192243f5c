/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** The design of an attachment panel of a form. */
public class AttachmentPanelAp extends ControlAp<Object> {
    public AttachmentPanelAp(String key) {
        super(key, null);
    }
}
