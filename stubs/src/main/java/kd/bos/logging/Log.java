/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** A logger. */
public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(Throwable throwable);
}
