/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** A bill or base data entity; the store makes every entity type as one. */
public class MainEntityType extends EntityType {
    private String inheritPath = "";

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

    /** This type under its own name, then each entry's row type under the entry's key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                entities.put(property.getName(), ((EntryProp) property).getItemType());
            }
        }
        return entities;
    }
}
