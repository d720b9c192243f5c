/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.filter;

/** The field a filter column filters on: the base data entity it refers to. */
public class FilterField {
    private final String refEntityId;

    public FilterField(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
