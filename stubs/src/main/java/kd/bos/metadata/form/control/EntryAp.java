/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** The design of an entry grid on a form. */
public class EntryAp extends ControlAp<EntryAp> {
    public EntryAp(String key, String parentId) {
        super(key, parentId);
    }
}
