/*
 * Binds data access to one entity name given at construction and routes each call to the platform
 * query, load or save service. Overloads that take a single filter or a primary key wrap it in a
 * filter array and delegate. Most paths therefore end in queryOriginalOne,
 * queryOriginalCollection, loadDynamicObjectArray, loadSingle or update. An instance holds only
 * the entity name and can be reused for any number of calls.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;

/**
 * 某一实体的数据查询服务：queryOriginal* 返回只含所选字段的普通数据（基础资料字段取其 id），
 * query/load* 返回完整的实体数据（基础资料字段为其数据）。
 */
public class HRBaseServiceHelper implements IHRBaseDao {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** 按主键取数据，基础资料字段为其数据（可按 adminorg.id 读取）；无则为null */
    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        // Loads the whole object by primary key, whatever fields are named.
        return loadSingle(pk);
    }

    /** 选了分录字段（分录.字段）时返回实体数据，分录为其各行 */
    @Override
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        // Reads the entity's metadata to check the first path segment of each selected field.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // Each comma-separated field is trimmed and cut at its first dot, so entryentity.name is
        // checked as entryentity. An unknown segment has no property and does not count as an
        // entry. If any segment is an entry property, a full load is used so the entry rows come
        // back.
        if (Arrays.stream(selectFields.split(",")).anyMatch(field -> type.getProperty(field.trim().split("\\.")[0]) instanceof EntryProp)) {
            return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
        }
        // Otherwise a flat query returns the first matching row, or null.
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    /** 按条件取第一条数据，无则为null */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return queryOriginalOne(selectFields, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    /** 按主键查询 */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        // Matches on the id column, so pk must be the entity's primary key value.
        return queryOriginalOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    @Override
    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBys) {
        return queryOriginalCollection(selectFields, filters, orderBys);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        // The shorter overloads pass a null orderBys, which requests no sort order.
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
        // Runs the collection query and copies the rows into an array of the same length, which is
        // zero when nothing matches.
        return queryOriginalCollection(selectFields, filters, orderBys).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // Loads full objects for the selected fields rather than flat rows.
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        return query(selectFields, new QFilter[] {filter});
    }

    /** 查询结果逐行读取 */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        // Requests no sort order. The caller owns the returned DataSet and closes it after
        // reading.
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "", filters);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] rows = loadDynamicObjectArray(filters);
        // Returns the first loaded object, or null when none match. Any further matches are
        // dropped.
        return rows.length == 0 ? null : rows[0];
    }

    /** 按条件取第一条完整数据，无则为null */
    public DynamicObject queryOne(QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[] {filter});
    }

    public DynamicObject loadSingle(Object pk) {
        // The platform call takes the primary key before the entity name.
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** 保存已有数据的修改 */
    public void update(DynamicObject[] dataEntities) {
        // Saves all the given objects in one call. They are records loaded earlier, as
        // updateDealUser does.
        SaveServiceHelper.update(dataEntities);
    }

    public void updateDatas(DynamicObject[] dataEntities) {
        update(dataEntities);
    }

    /** 保存一条已有数据的修改 */
    public void updateOne(DynamicObject dataEntity) {
        // Wraps the single object in an array so that every update goes through the same path.
        update(new DynamicObject[] {dataEntity});
    }
}
