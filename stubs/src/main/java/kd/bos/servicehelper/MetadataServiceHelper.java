/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.entity.MainEntityType;

/** The entity types, from the store's declarations. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) Store.current().type(entityName);
    }
}
