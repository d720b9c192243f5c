/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** A simple field of an entity type; its display name is its name unless given. */
public class DynamicProperty implements ISimpleProperty {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private int ordinal;

    public DynamicProperty(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    protected void setParent(IDataEntityType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    /** A new record's value of the field; none unless its kind gives one. */
    public Object getDefaultValue() {
        return null;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The column of the field: the one its entity's declared table gives it, else none. */
    @Override
    public String getAlias() {
        return parent == null ? null : host.Database.column(parent.getName(), name);
    }

    public void setName(String name) {
        this.name = name;
    }
}
