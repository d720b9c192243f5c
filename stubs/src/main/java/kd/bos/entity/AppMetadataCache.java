/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The applications, read from the store's "bos_app" rows (id, number). */
public class AppMetadataCache {
    /** The app of that number, or null where there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> apps = Store.current().query("bos_app", new QFilter("number", "=", appNumber));
        return apps.isEmpty() ? null : new AppInfo(String.valueOf(apps.get(0).get("id")), appNumber);
    }
}
