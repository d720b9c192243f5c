/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** The design of a field column of an entry on a form. */
public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    private Field field;
    private boolean fireUpdEvt;

    public EntryFieldAp() {
    }

    public EntryFieldAp(String key, String parentId) {
        super(key, parentId);
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }
}
