/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.permission;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The user's function permissions, read from the store's rows: a "bos_user" row with "issuper" true is a super user. */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.current().get("bos_user", userId);
        return user != null && Boolean.parseBoolean(String.valueOf(user.get("issuper")));
    }
}
