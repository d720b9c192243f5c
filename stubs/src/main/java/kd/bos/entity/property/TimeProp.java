/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A time field. */
public class TimeProp extends FieldProp {
    public TimeProp(String name) {
        super(name);
    }
}
