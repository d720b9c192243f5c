/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.export;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The list export: an error's text with its stack trace. */
public class ListExporter {
    public static String formatException(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
