/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Flat queries on the in-memory store: each result row holds the selected fields, "path [alias]" separated by commas,
 * under the alias or else the path as written (a base data field gives its id, a multi-language text its text).
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /** orderBys: "path [asc|desc]" separated by commas, on the entity's fields. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = Store.current().query(entityName, filters);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            rows.sort(order(orderBys));
        }
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            DynamicObject flat = new DynamicObject(type);
            for (String field : selectFields.split(",")) {
                String[] pathAlias = field.trim().split("\\s+");
                flat.set(pathAlias[pathAlias.length - 1], Store.valueAt(row, pathAlias[0]));
            }
            result.add(flat);
        }
        return result;
    }

    /** The same query read row by row. */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>();
        String[] fields = java.util.Arrays.stream(selectFields.split(",")).map(field -> field.trim().split("\\s+")).map(pathAlias -> pathAlias[pathAlias.length - 1]).toArray(String[]::new);
        for (DynamicObject row : query(entityName, selectFields, filters, orderBys)) {
            java.util.Map<String, Object> values = new java.util.HashMap<>();
            java.util.Arrays.stream(fields).forEach(field -> values.put(field, row.get(field)));
            rows.add(values);
        }
        return host.Database.dataSet(rows, fields);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The order of rows by "path [asc|desc]" separated by commas. */
    public static Comparator<DynamicObject> order(String orderBys) {
        Comparator<DynamicObject> order = (left, right) -> 0;
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> next = (left, right) -> compare(Store.valueAt(left, parts[0]), Store.valueAt(right, parts[0]));
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        return order;
    }

    /** None sorts first; numbers by value, dates by time, the rest by text. */
    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof java.util.Date && right instanceof java.util.Date) {
            return ((java.util.Date) left).compareTo((java.util.Date) right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    /** The keys of the records the filters select, in that order; at most top of them (-1: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<DynamicObject> rows = Store.current().query(entityName, filters);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            rows.sort(order(orderBys));
        }
        return rows.stream().limit(top < 0 ? Long.MAX_VALUE : top).map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList());
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
        return queryPrimaryKeys(entityName, filters, orderBys, top);
    }
}
