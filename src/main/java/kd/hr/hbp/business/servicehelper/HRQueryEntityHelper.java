/*
 * A single shared instance that runs queries against a query entity, addressed by its name. The
 * primary-key variant reuses the general query with only the id column and collects the ids in
 * result order.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询实体取数
 */
public class HRQueryEntityHelper {

    /**
     * Created once when the class loads. The class holds no other state.
     */
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    private HRQueryEntityHelper() {
    }

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 按查询实体查询：selectFields 为查询实体的字段（逗号分隔），orderBy 为空则不排序
     */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(queryEntityType.getName(), selectFields, filters, orderBy);
    }

    /**
     * 按查询实体的条件查询全部主键（主实体的 id），orderBy 为空则不排序
     */
    public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] filters, String orderBy) {
        List<Object> pks = new ArrayList<>();
        // Every matching row is read; this method does no paging.
        getQueryDyoColl(queryEntityType, "id", filters, orderBy).forEach(row -> pks.add(row.get("id")));
        return pks;
    }
}
