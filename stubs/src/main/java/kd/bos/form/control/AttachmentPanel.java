/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

/** An attachment panel of a form. */
public class AttachmentPanel extends Control {
    public AttachmentPanel(String key) {
        super(key);
    }
}
