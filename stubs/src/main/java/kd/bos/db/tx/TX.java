/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.db.tx;

/** Transactions: one current transaction at a time. */
public class TX {
    private static TXHandle current;

    public static TXHandle required() {
        if (current == null) {
            current = new TXHandle();
        }
        return current;
    }

    public static TXHandle current() {
        return current;
    }

    static void end(TXHandle handle) {
        if (current == handle) {
            current = null;
        }
    }
}
