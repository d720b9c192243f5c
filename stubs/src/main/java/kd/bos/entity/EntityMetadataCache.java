/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Store;

/** The cache of entity types: the types of the in-memory store; an entity's metadata id is its number. */
public class EntityMetadataCache {
    private static final Map<String, Set<String>> PERMISSION_ITEMS = new HashMap<>();

    /** The app of that number (an app's number is its key in the stand-in's entity types). */
    public static AppInfo getAppInfo(String appNumber) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        return app != null ? app : new AppInfo(appNumber, appNumber);
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) Store.current().type(entityName);
    }

    /** A type holding only the named fields of the entity (simple fields). */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String entityName, java.util.Collection<String> properties) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entityName);
        properties.forEach(property -> type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(property)));
        return type;
    }

    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    /** The entity's operations: the generic keys. */
    public static kd.bos.entity.operate.Operations getDataEntityOperations(String entityName) {
        return new kd.bos.entity.operate.Operations();
    }

    /** An operation of the entity as its metadata holds it: the stand-in gives its key and an empty parameter. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityName, String operateKey) {
        java.util.Map<String, Object> operate = new java.util.HashMap<>();
        operate.put("key", operateKey);
        operate.put("parameter", new java.util.HashMap<String, Object>());
        return operate;
    }

    /** How the entity controls permissions, as its type declares it. */
    public static PermissionControlType getPermissionControlType(String entityNumber) {
        return getDataEntityType(entityNumber).getPermissionControlType();
    }

    /** The ids of the permission items bound to the entity (the script's "permitem" command binds them). */
    public static Set<String> getPermissionItems(String entityNumber) {
        return PERMISSION_ITEMS.computeIfAbsent(entityNumber, k -> new HashSet<>());
    }
}
