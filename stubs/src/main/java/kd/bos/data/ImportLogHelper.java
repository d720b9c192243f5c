/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The import log: the summary of each import by log id (result json with the loggers, total, failed). */
public class ImportLogHelper {
    private static final Map<String, JSONObject> LOGS = new LinkedHashMap<>();

    private static final Map<String, String> BILL_NOS = new LinkedHashMap<>();

    /** A new log of the import with that number (a bos_importlog record once the import ends); its id. */
    public static Object create(String billNo, String name) {
        String logId = String.valueOf(BILL_NOS.size() + 100);
        BILL_NOS.put(logId, billNo);
        return logId;
    }

    public static void logAll(String logId, String result, int total, int failed) {
        JSONObject log = JSON.parseObject(result);
        log.put("total", total);
        log.put("failed", failed);
        LOGS.put(logId, log);
        if (BILL_NOS.containsKey(logId)) {
            kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(host.Store.current().type("bos_importlog"));
            row.set("id", Long.valueOf(logId));
            row.set("billno", BILL_NOS.get(logId));
            row.set("data", result);
            host.Store.current().put(row);
        }
    }

    public static JSONObject get(String logId) {
        return LOGS.get(logId);
    }
}
