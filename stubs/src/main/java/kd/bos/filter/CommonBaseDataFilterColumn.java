/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.filter;

/** A list's filter column on a base data field: its choices are a selection list of that base data. */
public class CommonBaseDataFilterColumn {
    private final String fieldName;

    public CommonBaseDataFilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
