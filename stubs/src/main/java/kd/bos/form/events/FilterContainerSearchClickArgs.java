/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/** Raised when the user searches with the list's filter panel ("filtergridview") or a filter scheme ("schemefilterview"). */
public class FilterContainerSearchClickArgs {
    private final String filterView;
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(String filterView, Map<String, List<Object>> filterValues) {
        this.filterView = filterView;
        this.filterValues = filterValues;
    }

    public String getFilterView() {
        return filterView;
    }

    /** The values chosen per field, e.g. "position.id" to the ids picked in its selection list. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }
}
