/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity type with its entries (child tables) by name. */
public class EntityType extends DynamicObjectType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public EntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The entry of that name, made on first use. */
    public EntryType entry(String name) {
        return (EntryType) allEntities.computeIfAbsent(name, EntryType::new);
    }
}
