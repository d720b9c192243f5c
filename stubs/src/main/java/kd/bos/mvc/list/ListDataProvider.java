/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.servicehelper.QueryServiceHelper;

/** Loads a page of a list's rows: the records its query builder selects, in its order. */
public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private final kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();
    /** The page about to be loaded; getData is given it again. */
    public void initContext(int start, int limit) {
    }

    /** The rows loaded last and the count of all rows. */
    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        String entity = queryBuilder.getReturnEntityType().getName();
        Map<Object, DynamicObject> records = new HashMap<>();
        Store.current().query(entity, queryBuilder.getFilters()).forEach(record -> records.put(record.get("id"), record));
        DynamicObjectCollection rows = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
        for (DynamicObject key : QueryServiceHelper.query(entity, "id", queryBuilder.getFilters(), queryBuilder.getOrderBys())) {
            if (rows.size() < limit && start-- <= 0) {
                rows.add(records.get(key.get("id")));
            }
        }
        return rows;
    }

    /** The list's conditions (the fast search's among them, on property "1"). */
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return queryBuilder == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(java.util.Arrays.asList(queryBuilder.getFilters()));
    }
}
