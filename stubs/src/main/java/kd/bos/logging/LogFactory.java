/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** Hands out loggers; the stand-in writes each line to stderr with the logger's class name. */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return true;
            }

            @Override
            public void info(String message) {
                System.err.println("INFO  " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(Throwable throwable) {
                error(String.valueOf(throwable));
            }

            @Override
            public void error(String message, Throwable throwable) {
                error(message + " " + throwable);
            }
        };
    }
}
