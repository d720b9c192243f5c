/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A yes/no field. */
public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name);
    }

    /** A new record's value: unchecked. */
    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }
}
