/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.param;

import java.util.List;

/** How a base data field's drop-down searches: page size, shown columns, searched fields. */
public class FuzzySearch {
    private final int pageSize;
    private final List<ShowColumn> comboListFields;
    private final List<String> searchFields;

    public FuzzySearch(int pageSize, List<ShowColumn> comboListFields, List<String> searchFields) {
        this.pageSize = pageSize;
        this.comboListFields = comboListFields;
        this.searchFields = searchFields;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<ShowColumn> getComboListFields() {
        return comboListFields;
    }

    public List<String> getSearchFields() {
        return searchFields;
    }
}
