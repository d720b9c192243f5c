/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

/** The edit control of a date field, with the latest date it lets the user pick. */
public class DateEdit extends FieldEdit {
    private Date maxDate;

    public DateEdit(String key) {
        super(key);
    }

    public DateEdit() {
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
