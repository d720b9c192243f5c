/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.web.actions.utils;

/** File paths of the file service. */
public class FilePathUtil {
    /** The path under the service's folder of that kind. */
    public static String dealPath(String path, String kind) {
        return path.startsWith("/" + kind + "/") ? path : "/" + kind + "/" + path.replaceFirst("^/", "");
    }
}
