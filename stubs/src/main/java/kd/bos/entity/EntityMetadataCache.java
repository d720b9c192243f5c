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

    /** An operation of the entity as its metadata holds it: the stand-in gives its key and an empty parameter. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityName, String operateKey) {
        java.util.Map<String, Object> operate = new java.util.HashMap<>();
        operate.put("key", operateKey);
        operate.put("parameter", new java.util.HashMap<String, Object>());
        return operate;
    }
}
