/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A long whole number field. */
public class LongProp extends BigIntProp implements kd.bos.dataentity.metadata.ISimpleProperty {
    public LongProp(String name) {
        super(name);
    }

    /** A new record's value: 0. */
    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    /** Whether the field holds the id of a referred record (a base data field's own id column). */
    public boolean isRefId() {
        return false;
    }
}
