/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads whole records of an entity from the store. */
public class BusinessDataServiceHelper {

    /** The stand-in loads every field, whatever is selected. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.current().query(entityName, filters).toArray(new DynamicObject[0]);
    }
}
