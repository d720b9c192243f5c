/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity type: its name and its properties in declared order. */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private IDataEntityType parent;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setParent(this, properties.size());
        }
        properties.put(property.getName(), property);
    }

    /** The declared property, or a simple one of that name where nothing was declared (reading leaves the type as it is;
     *  a record's value set under a new name declares it). */
    public DynamicProperty getProperty(String propertyName) {
        return properties.containsKey(propertyName) ? (DynamicProperty) properties.get(propertyName) : new DynamicProperty(propertyName);
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public ISimpleProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The table of the entity: the one declared for it, else none. */
    public String getAlias() {
        return host.Database.tableOf(name);
    }

    public String getDBRouteKey() {
        return "hr";
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection(this);
        collection.addAll(properties.values());
        return collection;
    }

    /** The declared property, or null where none is declared. */
    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** A new record of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
