/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm.query;

/** The compare operators of a QFilter. */
public final class QCP {
    public static final String in = "in";

    private QCP() {
    }
}
