/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Queries records of an entity from the store. */
public class QueryServiceHelper {
    /** The first record the filters select, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }
}
