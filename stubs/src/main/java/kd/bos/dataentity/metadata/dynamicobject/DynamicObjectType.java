/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity type: its name and its properties in declared order. */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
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

    /** The declared property, or a simple one made on first use where nothing was declared. */
    public DynamicProperty getProperty(String propertyName) {
        if (!properties.containsKey(propertyName)) {
            addProperty(new DynamicProperty(propertyName));
        }
        return (DynamicProperty) properties.get(propertyName);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }
}
