package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;

/**
 * 某一实体的数据查询服务
 */
public class HRBaseServiceHelper implements IHRBaseDao {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    @Override
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    @Override
    public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBys) {
        return queryOriginalCollection(selectFields, filters, orderBys);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter filter) {
        return query(selectFields, new QFilter[] {filter});
    }
}
