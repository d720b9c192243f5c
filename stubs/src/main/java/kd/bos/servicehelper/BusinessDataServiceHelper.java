/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads records of an entity from the in-memory store; the select list is not needed there. */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.current().query(entityName, null);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    rows.retainAll(Store.current().query(entityName, filter));
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.current().get(entityName, pk);
    }
}
