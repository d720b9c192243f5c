/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import kd.bos.servicehelper.MetadataServiceHelper;

/** The cache of entity types. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return MetadataServiceHelper.getDataEntityType(entityName);
    }
}
