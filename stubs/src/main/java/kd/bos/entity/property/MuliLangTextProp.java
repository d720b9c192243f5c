/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A multi-language text field. */
public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) {
        super(name);
    }
}
