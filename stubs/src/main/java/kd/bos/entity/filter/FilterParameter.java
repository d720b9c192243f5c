/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

/** A list's condition. */
public class FilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    private final java.util.List<QFilter> qFilters = new java.util.ArrayList<>();
    private String orderBy;

    /** Further conditions beside the filter. */
    public java.util.List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
