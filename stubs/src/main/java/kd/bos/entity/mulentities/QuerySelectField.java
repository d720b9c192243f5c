/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.mulentities;

/** A selected field of a query entity, by its alias. */
public class QuerySelectField {
    private final String alias;
    private String displayName;

    public QuerySelectField(String alias) {
        this.alias = alias;
    }

    /** The caption of the field; its alias where none is given. */
    public String getDisplayName() {
        return displayName == null ? alias : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }
}
