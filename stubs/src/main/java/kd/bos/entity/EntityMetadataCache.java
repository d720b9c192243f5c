/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import host.Store;

/** The cache of entity types: the types of the in-memory store; an entity's metadata id is its number. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) Store.current().type(entityName);
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }
}
