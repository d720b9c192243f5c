/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A number field. */
public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name);
    }

    public DecimalProp() {
        super(null);
    }

    /** Shows zero as 0 rather than blank. */
    public void setZeroShow(boolean zeroShow) {
    }

    @Override
    public Class<?> getPropertyType() {
        return java.math.BigDecimal.class;
    }
}
