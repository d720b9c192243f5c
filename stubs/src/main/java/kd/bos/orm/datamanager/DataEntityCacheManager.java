/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm.datamanager;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** The host's cache of records by type; base data lookups find its records as well as the stored ones. */
public class DataEntityCacheManager {
    private final Map<String, DynamicObject> cache;

    public DataEntityCacheManager(IDataEntityType type) {
        cache = Store.current().cache(type.getName());
    }

    public void put(Object[] rows) {
        for (Object row : rows) {
            cache.put(String.valueOf(((DynamicObject) row).getPkValue()), (DynamicObject) row);
        }
    }

    public Map<Object, DynamicObject> get(Object[] ids) {
        Map<Object, DynamicObject> found = new HashMap<>();
        for (Object id : ids) {
            DynamicObject row = cache.get(String.valueOf(id));
            if (row != null) {
                found.put(id, row);
            }
        }
        return found;
    }
}
