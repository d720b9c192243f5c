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

    public String getMask() {
        return mask;
    }

    public String getDisplayFormatString() {
        return mask;
    }
}
