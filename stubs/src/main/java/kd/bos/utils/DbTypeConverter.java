/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.utils;

import java.sql.Types;

/** Converts a value to the Java type of a database column type. */
public class DbTypeConverter {
    /** A BIGINT column takes a Long (from a number or a numeric text); other values stay as they are. */
    public static Object safeConvert(int dbType, Object value) {
        if (dbType == Types.BIGINT && value != null && String.valueOf(value).matches("-?\\d+")) {
            return Long.valueOf(String.valueOf(value));
        }
        return value;
    }
}
