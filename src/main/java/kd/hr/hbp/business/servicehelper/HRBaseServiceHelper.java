package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单个实体的数据访问：按过滤条件查询、加载实体数据。
 * query/load 返回完整的实体数据；queryOriginal* 返回只含所选字段的普通数据（基础资料字段取其 id，
 * 可用 a.b 取基础资料的属性）。
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    /** orderBy 如 "hisversion desc, createtime asc"，为空时保持存储顺序 */
    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(query(selectProperties, filters)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(orderComparator(orderBy));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            result.add(original(row, selectProperties));
        }
        return result;
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return queryOriginalArray(selectProperties, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectProperties, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter filter) {
        return queryOriginalOne(selectProperties, new QFilter[] {filter});
    }

    /** 按主键查询 */
    public DynamicObject queryOriginalOne(String selectProperties, Object pk) {
        return queryOriginalOne(selectProperties, new QFilter("id", "=", pk));
    }

    private static DynamicObject original(DynamicObject row, String selectProperties) {
        DynamicObject result = new DynamicObject(row.getDynamicObjectType());
        for (String property : selectProperties.split(",")) {
            String name = property.trim();
            if (!name.isEmpty()) {
                result.set(name, plainValue(row, name));
            }
        }
        return result;
    }

    private static Object plainValue(DynamicObject row, String path) {
        Object value = row;
        for (String part : path.split("\\.")) {
            value = value instanceof DynamicObject ? ((DynamicObject) value).get(part) : null;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> orderComparator(String orderBy) {
        Comparator<DynamicObject> comparator = null;
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(row -> (Comparable) plainValue(row, words[0]),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }
}
