/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** An administrative division field. */
public class AdminDivisionProp extends FieldProp {
    public AdminDivisionProp(String name) {
        super(name);
    }
}
