/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryBuilder;

/** Makes the query builder of a list's page. */
public class QueryBuilderFactory {
    private QueryBuilderFactory() {
    }

    /** The provider's query (its rows' type, conditions and order); the stand-in pages in getData. */
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean forCount) {
        QueryBuilder builder = provider.getQueryBuilder();
        return new QueryBuilder(builder.getReturnEntityType(), builder.getFilters(), builder.getOrderBys());
    }
}
