/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.devportal;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The clouds of the apps: a bos_app row's bizcloud. */
public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = Store.current().get("bos_app", appId);
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
