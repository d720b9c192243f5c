/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.dao;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Reads metadata: an entity's metadata id is its number where the store declares that entity with fields. */
public class MetadataReader {
    public String loadIdByNumber(String number, MetaCategory category) {
        DynamicObjectType type = Store.current().type(number);
        return type.getProperties().isEmpty() ? null : number;
    }
}
