/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** Loggers writing errors to stderr; info is not shown. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println(type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Throwable error) {
                System.err.println(type.getSimpleName() + ": " + error);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println(type.getSimpleName() + ": " + message + " " + error);
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
