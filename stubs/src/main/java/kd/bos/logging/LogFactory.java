/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.logging;

/** Loggers writing to standard error. */
public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void debug(String message, Object... args) {
                write("DEBUG", message, args);
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", String.valueOf(error));
            }

            @Override
            public void error(String message, Throwable error) {
                // Prints only the throwable's string, with no stack trace as a real logger gives.
                write("ERROR", message + " " + error);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void warn(Throwable error) {
                write("WARN", String.valueOf(error));
            }

            @Override
            public boolean isInfoEnabled() {
                // Fixed false in this stub though info still prints; a real logger follows its
                // configured level.
                return false;
            }

            private void write(String level, String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println(level + " " + owner.getSimpleName() + ": " + message);
            }
        };
    }
}
