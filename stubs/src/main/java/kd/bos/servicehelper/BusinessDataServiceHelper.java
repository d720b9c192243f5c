/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import host.DataModel;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads whole records of an entity from the in-memory store. */
public class BusinessDataServiceHelper {
    /** Copies of the records the filters select (all their fields, whatever is named in selectProperties): a stored
     *  record changes only when it is saved. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.current().query(entityName, filters).stream().map(DataModel::copy).toArray(DynamicObject[]::new);
    }

    /** The same, in the order given ("field [desc]", comma separated). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        java.util.Arrays.sort(rows, QueryServiceHelper.order(orderBy));
        return rows;
    }

    /** The first record the filters select; null for none. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entityName, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The record of that key, of the entity the type is of. */
    public static DynamicObject loadSingle(Object pk, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = Store.current().get(entityName, pk);
        return row == null ? null : DataModel.copy(row);
    }

    /** The records of these keys, of the entity the type is of (keys not found left out). */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> loadSingle(pk, type)).filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
