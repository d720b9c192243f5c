/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A whole number field; its values are integers. */
public class IntegerProp extends DecimalProp {
    public IntegerProp(String name) {
        super(name);
    }

    public IntegerProp() {
        super(null);
    }

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }
}
