/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

/** The edit control of a whole number field. */
public class IntegerEdit extends DecimalEdit {
}
