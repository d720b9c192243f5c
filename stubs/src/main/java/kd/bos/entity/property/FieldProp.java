/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field of an entity. */
public class FieldProp extends DynamicProperty {
    private boolean dbIgnore;
    private String alias;
    private Object defValue;
    private boolean mustInput;

    public FieldProp(String name) {
        super(name);
    }

    /** The value a new record starts with (none unless set). */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** A field a plug-in registers; its name is set later. */
    public FieldProp() {
        super(null);
    }

    /** Not stored in the database. */
    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
