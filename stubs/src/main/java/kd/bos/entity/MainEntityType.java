/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A bill or base data entity: its fields, primary key "id" and display name. */
public class MainEntityType extends DynamicObjectType {
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
