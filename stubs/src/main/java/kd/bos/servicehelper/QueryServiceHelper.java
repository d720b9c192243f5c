/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Plain queries on the store: flat rows holding the selected fields (a base data field gives its id). */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : Store.current().query(entityName, filters)) {
            DynamicObject flat = new DynamicObject(Store.current().type(entityName + "#query"));
            for (String field : selectFields.split(",")) {
                flat.set(field.trim(), Store.valueAt(row, field.trim()));
            }
            result.add(flat);
        }
        return result;
    }

    /** The stand-in keeps the store's order. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters);
    }
}
