/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

/** One row of a DataSet: values by column name, in any letter case. */
public interface Row {
    Object get(String name);

    default String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    default Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    default Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
