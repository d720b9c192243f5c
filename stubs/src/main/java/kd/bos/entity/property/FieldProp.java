/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field of an entity. */
public class FieldProp extends DynamicProperty {
    private Object defValue;
    private boolean mustInput;

    public FieldProp(String name) {
        super(name);
    }

    public FieldProp() {
        super(null);
    }

    /** The column of the field; an empty one keeps the value with the record only (a temporary field). */
    public void setAlias(String alias) {
    }

    /** A field that is not stored. */
    public void setDbIgnore(boolean dbIgnore) {
    }

    /** The value a new record starts with (none unless set). */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
