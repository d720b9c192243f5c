/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A long text field. */
public class LargeTextProp extends TextProp {
    public LargeTextProp(String name) {
        super(name);
    }
}
