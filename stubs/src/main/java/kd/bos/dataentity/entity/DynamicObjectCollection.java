/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list of records, such as a query's result or an entry's rows (records of one type). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }

    /** A new row at the end; an entry row with a "seq" field gets its one-based place, its text fields are empty. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        if (type != null && type.findProperty("seq") != null) {
            row.set("seq", size());
        }
        if (type != null) {
            type.getProperties().stream().filter(kd.bos.entity.property.TextProp.class::isInstance).forEach(text -> row.set(text.getName(), ""));
        }
        return row;
    }
}
