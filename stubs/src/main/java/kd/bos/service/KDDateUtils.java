/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Dates of the server. */
public class KDDateUtils {
    /** Today at midnight. */
    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
