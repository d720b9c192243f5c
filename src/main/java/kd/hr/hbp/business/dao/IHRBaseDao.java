/*
 * Contract for reading HR entity rows as flat records: by primary key, as the first match for
 * filters, as an ordered collection, or as an array. The array queries accept either several
 * filters or a single one.
 */
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * HR单据/基础资料的数据访问：查询结果为平铺的字段（"字段路径 [别名]"，以逗号分隔）
 */
public interface IHRBaseDao {

    /** 按主键查询一行 */
    DynamicObject queryOne(String selectFields, Object pk);

    /** 按条件查询第一行 */
    DynamicObject queryOriginalOne(String selectFields, QFilter[] filters);

    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBys);

    DynamicObject[] query(String selectFields, QFilter[] filters);

    DynamicObject[] query(String selectFields, QFilter filter);
}
