/* Stand-in of the platform's app service (bos/BizAppService): apps are bos_app rows (id, number). */
package host.service.bos;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BizAppService {
    /** The id of the app with that number, or null. */
    public String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = Store.current().query("bos_app", new QFilter("number", "=", appNumber)).stream().findFirst().orElse(null);
        return app == null ? null : app.getString("id");
    }
}
