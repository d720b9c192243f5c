/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A date and time field. */
public class DateTimeProp extends DateProp {
    public DateTimeProp(String name) {
        super(name);
    }
}
