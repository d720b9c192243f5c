/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A bill or base data entity (the store makes every entity type as one): fields, primary key "id", display name, the
 * app it belongs to, and for a query entity the entity it reads.
 */
public class MainEntityType extends EntityType {
    private String inheritPath = "";
    private LocaleString displayName;
    private String mainOrg;
    private String appId;
    private String mainEntity;
    private final PermissionControlType permissionControlType = new PermissionControlType();


    public void registerSimpleProperty(kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property) {
        addProperty(property);
    }

    /** The name extended forms know the entity by; the stand-in has no extensions. */
    public String getExtendName() {
        return getName();
    }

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

    /** The main org field: the one set for the entity, else none. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The "id" property where it is declared of a kind (such as id:text), else a long key. */
    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        IDataEntityProperty id = getProperties().get("id");
        return id instanceof kd.bos.entity.property.FieldProp ? (kd.bos.dataentity.metadata.ISimpleProperty) id : new kd.bos.entity.property.LongProp("id");
    }

    /** A new record, its entries made empty, its bill status field at its default. */
    public DynamicObject createInstance() {
        DynamicObject record = new DynamicObject(this);
        getProperties().stream().filter(property -> property instanceof kd.bos.entity.property.BillStatusProp)
                .forEach(status -> record.set(status.getName(), ((kd.bos.entity.property.BillStatusProp) status).getDefValue()));
        getProperties().stream().filter(property -> property instanceof kd.bos.entity.property.EntryProp)
                .forEach(entry -> record.getDynamicObjectCollection(entry.getName()));
        return record;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This type under its own name, then each entry's row type under the entry's key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        addEntries(entities, getProperties());
        return entities;
    }

    /** Each entry, then the entries of its rows. */
    private static void addEntries(Map<String, EntityType> entities, java.util.Collection<IDataEntityProperty> properties) {
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                EntityType entry = (EntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
                entities.put(property.getName(), entry);
                addEntries(entities, entry.getProperties());
            }
        }
    }

    /** A header field, else an entry's field of that name (an entry inside an entry's rows too); else a simple property named so. */
    @Override
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String propertyName) {
        return findProperty(propertyName) != null ? super.getProperty(propertyName) : getAllEntities().values().stream()
                .filter(entry -> entry.findProperty(propertyName) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty)
                .map(entry -> (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) entry.findProperty(propertyName)).findFirst()
                .orElseGet(() -> super.getProperty(propertyName));
    }

    /** The declared fields by name, then those of its entries' rows. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getAllEntities().values().forEach(entity -> entity.getProperties().forEach(property -> fields.putIfAbsent(property.getName(), property)));
        return fields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    /** How the entity controls permissions (by function unless the script says otherwise). */
    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    /** The table alias of the entity. */
    public String getAlias() {
        return "t_" + getName();
    }

    /** A copy with the same fields and copies of its entries' row types, to register more fields on. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType rows = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                EntryType rowsCopy = new EntryType(rows.getName());
                rows.getProperties().forEach(rowsCopy::addProperty);
                copy.addProperty(new EntryProp(property.getName(), rowsCopy));
            } else {
                copy.addProperty(property);
            }
        }
        return copy;
    }
}
