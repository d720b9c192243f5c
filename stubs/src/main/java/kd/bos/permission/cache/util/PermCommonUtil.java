/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.permission.cache.util;

/** Permission settings: the org view by which an entity's permissions are granted (the business unit view "15"). */
public class PermCommonUtil {
    public static String getPermOrgViewScheme(String entityNumber) {
        return "15";
    }

    /** The app's id where the text is an app's number, else the text itself. */
    public static String getAppIdFromSuspectedAppNum(String appNum) {
        kd.bos.entity.AppInfo app = kd.bos.entity.AppMetadataCache.getAppInfo(appNum);
        return app == null ? appNum : app.getId();
    }
}
