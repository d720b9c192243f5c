/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A date field. */
public class DateProp extends FieldProp {
    public DateProp(String name) {
        super(name);
    }

    public DateProp() {
        super(null);
    }

    @Override
    public Class<?> getPropertyType() {
        return java.util.Date.class;
    }
}
