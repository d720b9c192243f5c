/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** New record ids. */
public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(100001);

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT.getAndIncrement();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return NEXT.getAndIncrement();
    }
}
