/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A text field of limited length. */
public class VarcharProp extends TextProp {
    public VarcharProp(String name) {
        super(name);
    }
}
