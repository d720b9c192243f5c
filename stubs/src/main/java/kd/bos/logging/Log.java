/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** A logger of the platform. */
public interface Log {
    boolean isInfoEnabled();

    void info(String message);

    void error(String message);

    void error(Throwable throwable);

    void error(String message, Throwable throwable);
}
