/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import java.util.Date;

/** The server's time. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
