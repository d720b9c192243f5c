/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.FilterColumn;

/** Raised when a list's filter panel is set up, with its common filter columns. */
public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event = new FilterContainerInitEvent();

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    public static class FilterContainerInitEvent {
        private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
        private final kd.bos.filter.FilterContainer source = new kd.bos.filter.FilterContainer("filtercontainerap");

        /** The list's filter panel. */
        public kd.bos.filter.FilterContainer getSource() {
            return source;
        }

        public List<FilterColumn> getCommonFilterColumns() {
            return commonFilterColumns;
        }
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return event.getCommonFilterColumns();
    }

    public void addFilterColumn(FilterColumn column) {
        event.getCommonFilterColumns().add(column);
    }
}
