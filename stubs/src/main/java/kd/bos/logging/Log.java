/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** A logger. */
public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable error);

    void error(String message, Throwable error);

    boolean isInfoEnabled();
}
