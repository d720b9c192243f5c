/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** The design of a field of an entry on a form. */
public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    public EntryFieldAp(String key, String parentId) {
        super(key, parentId);
    }
}
