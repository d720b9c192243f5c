/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A bill or base data entity (the store makes every entity type as one): fields, primary key "id", display name. */
public class MainEntityType extends DynamicObjectType {
    private String inheritPath = "";
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The ids of the entities this one inherits from, comma separated (here an entity's id is its number). */
    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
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
