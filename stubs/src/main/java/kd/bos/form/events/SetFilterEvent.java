/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Raised when a list gathers the conditions of its query; plug-ins add or remove conditions. */
public class SetFilterEvent {
    private String orderBy;
    private final List<QFilter> qFilters;
    private Object source;
    private List<QFilter> customQFilters = new ArrayList<>();
    private final List<QFilter> basedataCoreQFilters = new ArrayList<>();

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** A filter column's value list: the column is the source. */
    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        this(qFilters);
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        if (customQFilters == null) {
            customQFilters = new ArrayList<>();
        }
        customQFilters.add(filter);
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The conditions a base data list adds of itself (status, current version ...). */
    public List<QFilter> getBasedataCoreQFilters() {
        return basedataCoreQFilters;
    }

    private final List<QFilter> dataPermQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    /** The data permission's conditions of the list. */
    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    /** The condition on the list's main org, if any. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }
}
