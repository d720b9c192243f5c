/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A drop-down field of several options. */
public class MulComboProp extends ComboProp {
    public MulComboProp(String name) {
        super(name);
    }
}
