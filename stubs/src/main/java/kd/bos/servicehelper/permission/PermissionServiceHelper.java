/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.permission;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Permission services: a super user is a bos_user record whose issuperuser is true. */
public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.current().get("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }
}
