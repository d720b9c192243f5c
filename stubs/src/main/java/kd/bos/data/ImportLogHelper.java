/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The import log: the summary of each import by log id (result json with the loggers, total, failed). */
public class ImportLogHelper {
    private static final Map<String, JSONObject> LOGS = new LinkedHashMap<>();

    public static void logAll(String logId, String result, int total, int failed) {
        JSONObject log = JSON.parseObject(result);
        log.put("total", total);
        log.put("failed", failed);
        LOGS.put(logId, log);
    }

    public static JSONObject get(String logId) {
        return LOGS.get(logId);
    }
}
