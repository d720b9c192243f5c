/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.param;

/** A column of a base data field's drop-down list. */
public class ShowColumn {
    private String id;

    public ShowColumn() {
    }

    public ShowColumn(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
