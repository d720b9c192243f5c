/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** What happened to a record: the fields changed since it was loaded or made, whether it came from the store. */
public class DataEntityState {
    private final DynamicObjectType type;
    private final Set<String> dirty = new LinkedHashSet<>();
    private final Set<String> bizChanged = new LinkedHashSet<>();
    private boolean fromDatabase;
    private boolean pushChanged;
    private boolean removedItems;
    private boolean rowBizChanged;

    public DataEntityState(DynamicObjectType type) {
        this.type = type;
    }

    /** A field was set: it is dirty and changed for the business. */
    public void changed(String propertyName) {
        dirty.add(propertyName);
        bizChanged.add(propertyName);
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return properties(dirty);
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        return properties(bizChanged);
    }

    public boolean getDataEntityDirty() {
        return !dirty.isEmpty();
    }

    /** Dirty false forgets every change (as after loading or saving). */
    public void setDirty(boolean isDirty) {
        if (!isDirty) {
            dirty.clear();
            bizChanged.clear();
        }
    }

    public void setBizChanged(int ordinal, boolean isChanged) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getOrdinal() == ordinal) {
                if (isChanged) {
                    bizChanged.add(property.getName());
                } else {
                    bizChanged.remove(property.getName());
                }
            }
        }
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** An entry row added on the form. */
    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    /** Rows were removed from an entry of the record. */
    public boolean getRemovedItems() {
        return removedItems;
    }

    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }

    private List<IDataEntityProperty> properties(Set<String> names) {
        List<IDataEntityProperty> result = new ArrayList<>();
        names.forEach(name -> result.add(type.getProperty(name)));
        return result;
    }

    /** The whole record counts as changed for the business, or not. */
    public void setBizChanged(boolean isChanged) {
        if (!isChanged) {
            bizChanged.clear();
        }
        this.rowBizChanged = isChanged;
    }

    public void setBizChangeFlags(long[] flags) {
        this.rowBizChanged = flags.length > 0 && flags[0] != 0;
    }
}
