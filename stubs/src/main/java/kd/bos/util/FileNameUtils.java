/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.util;

/** Paths of exported files. */
public class FileNameUtils {
    public static String getExportFileName(String tenantId, String accountId, String appId, String id, String fileName) {
        return String.join("/", tenantId, accountId, appId, id, fileName);
    }
}
