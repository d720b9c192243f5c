/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

/** The columns of a DataSet. */
public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public Field[] getFields() {
        return java.util.Arrays.stream(fieldNames).map(Field::new).toArray(Field[]::new);
    }
}
