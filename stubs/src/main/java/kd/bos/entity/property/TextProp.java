/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A text field. */
public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name);
    }

    public TextProp() {
        super(null);
    }
}
