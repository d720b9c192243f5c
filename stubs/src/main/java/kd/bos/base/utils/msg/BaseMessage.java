/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.base.utils.msg;

import java.util.Map;

/** The platform's common messages by code. */
public class BaseMessage {
    private static final Map<String, String> MESSAGES = Map.of("M00029", "Search finished: no more matches.", "M00030", "No matching data found.");

    public static String getMessage(String code) {
        return MESSAGES.getOrDefault(code, code);
    }
}
