/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry field: rows of the entry's own type. */
public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;
    private int defaultRows;

    public EntryProp() {
        super(null);
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The entry is not saved to the database (nothing is, in memory). */
    public void setDbIgnore(boolean dbIgnore) {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    /** Whether the entry must have a row (never here). */
    public boolean isEntryMustInput() {
        return false;
    }

    /** The rows a new record's entry starts with (those the form's entry has). */
    public int getDefaultRows() {
        return defaultRows;
    }

    public void setDefaultRows(int defaultRows) {
        this.defaultRows = defaultRows;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** The entry's rows belong to the type that holds the entry. */
    @Override
    protected void setParent(IDataEntityType parent, int ordinal) {
        super.setParent(parent, ordinal);
        itemType.setParent(parent);
    }
}
