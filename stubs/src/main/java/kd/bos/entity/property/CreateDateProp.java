/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** The created-at audit field. */
public class CreateDateProp extends DateTimeProp {
    public CreateDateProp(String name) {
        super(name);
    }
}
