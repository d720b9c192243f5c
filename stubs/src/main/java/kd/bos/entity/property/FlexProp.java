/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A flexible (dimension) field. */
public class FlexProp extends FieldProp {
    public FlexProp(String name) {
        super(name);
    }
}
