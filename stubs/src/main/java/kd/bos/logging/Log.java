/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** A logger; "{}" in a message takes the next argument. */
public interface Log {
    void info(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message);

    void error(String message, Object... args);

    void error(Throwable error);

    void error(String message, Throwable error);

    void warn(String message, Object... args);

    void warn(Throwable error);

    boolean isInfoEnabled();
}
