/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A big whole number field. */
public class BigIntProp extends DecimalProp {
    public BigIntProp(String name) {
        super(name);
    }
}
