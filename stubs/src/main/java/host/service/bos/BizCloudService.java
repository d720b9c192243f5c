/* Stand-in of the platform's cloud service (bos/BizCloudService): an app's cloud is the bos_devportal_bizcloud record its bos_app row names (cloud). */
package host.service.bos;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class BizCloudService {
    /** The cloud of the app with that id, or null. */
    public DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = appId == null ? null : Store.current().get("bos_app", Long.valueOf(appId));
        return app == null ? null : app.getDynamicObject("cloud");
    }
}
