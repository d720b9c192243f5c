/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.EntryProp;

/** The type of an entity the platform knows by its number, with its entries (child tables). */
public class EntityType extends DynamicObjectType {
    private LocaleString displayName;
    private EntityType parent;

    /** The entity that holds this entry (none for a main entity): the one set, else the one its entry field was added to. */
    public EntityType getParent() {
        return parent != null || !(super.getParent() instanceof EntityType) ? parent : (EntityType) super.getParent();
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(property -> fields.put(property.getName(), property));
        return fields;
    }

    /** The row types of its entry fields (declared :entry=), by entry key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        getProperties().stream().filter(EntryProp.class::isInstance)
                .forEach(entry -> entities.put(entry.getName(), (EntityType) ((EntryProp) entry).getDynamicCollectionItemPropertyType()));
        return entities;
    }

    /** Its display name; its name unless given. */
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
