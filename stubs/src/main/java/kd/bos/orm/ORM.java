/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/** The object store's entry point: new ids, and whether or which records of an entity the store holds. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Whether the store holds a record of the entity with that key. */
    public boolean exists(String entityNumber, Object pk) {
        return host.Store.current().get(entityNumber, pk) != null;
    }

    public long genLongId(String entityNumber) {
        return DBServiceHelper.genLongIds(entityNumber, 1)[0];
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return DBServiceHelper.genLongIds(type.getName(), count);
    }

    public long genLongId(DynamicObjectType type) {
        return genLongId(type.getName());
    }

    /** Whether any record of the entity meets all the conditions. */
    public boolean exists(String entityNumber, QFilter[] filters) {
        return !Store.current().query(entityNumber, filters).isEmpty();
    }

    /** The flat rows of the selected fields, as QueryServiceHelper gives them. */
    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityNumber, selectFields, filters, orderBy);
    }

    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null);
    }
}
