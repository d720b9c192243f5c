/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** The modified-at audit field. */
public class ModifyDateProp extends DateTimeProp {
    public ModifyDateProp(String name) {
        super(name);
    }
}
