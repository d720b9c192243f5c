/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import host.Store;

/** The entities' metadata, as the store's entity types. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return (MainEntityType) Store.current().type(number);
    }
}
