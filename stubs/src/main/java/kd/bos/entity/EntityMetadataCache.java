/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Store;

/** Entity metadata: the entity types held by the in-memory store, and the permission items bound to each entity. */
public class EntityMetadataCache {
    private static final Map<String, Set<String>> PERMISSION_ITEMS = new HashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return (MainEntityType) Store.current().type(entityNumber);
    }

    public static PermissionControlType getPermissionControlType(String entityNumber) {
        return new PermissionControlType();
    }

    public static Set<String> getPermissionItems(String entityNumber) {
        return PERMISSION_ITEMS.computeIfAbsent(entityNumber, k -> new HashSet<>());
    }
}
