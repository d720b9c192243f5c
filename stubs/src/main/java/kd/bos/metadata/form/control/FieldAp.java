/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/** The design of a field on a form: its display mask (a date pattern) and format. */
public class FieldAp extends ControlAp<FieldAp> {
    private final String mask;

    public FieldAp(String key, String mask) {
        super(key, null);
        this.mask = mask;
    }

    private boolean fireUpdEvt;
    private kd.bos.metadata.entity.commonfield.Field<?> field;

    /** A field's design made at run time. */
    public FieldAp() {
        this(null, null);
    }

    /** Whether a change of the value goes to the server at once. */
    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(kd.bos.metadata.entity.commonfield.Field<?> field) {
        this.field = field;
    }

    /** The client's metadata: the field's caption and kind. */
    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> control = super.createControl();
        put(control, "field", field == null ? null : field.getClass().getSimpleName());
        control.put("fireupdevt", fireUpdEvt);
        return control;
    }

    public String getMask() {
        return mask;
    }

    public String getDisplayFormatString() {
        return mask;
    }
}
