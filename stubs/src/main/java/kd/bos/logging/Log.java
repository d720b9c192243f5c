/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** A logger. */
public interface Log {
    void error(String message);

    void info(String message);
}
