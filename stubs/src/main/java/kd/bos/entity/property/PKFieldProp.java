/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** The primary key field of an entity. */
public class PKFieldProp extends FieldProp {
    public PKFieldProp(String name) {
        super(name);
    }
}
