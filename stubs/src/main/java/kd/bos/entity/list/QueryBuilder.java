/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** A list's query: the entity type of its rows, its conditions and its order ("field [asc|desc]", comma separated). */
public class QueryBuilder {
    private final DynamicObjectType returnEntityType;
    private final QFilter[] filters;
    private final String orderBys;

    public QueryBuilder(DynamicObjectType returnEntityType, QFilter[] filters, String orderBys) {
        this.returnEntityType = returnEntityType;
        this.filters = filters;
        this.orderBys = orderBys;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBys() {
        return orderBys;
    }
}
