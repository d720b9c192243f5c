/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * The user's function permissions, read from the store's rows: a "perm_userrole" row grants its "user" the
 * permission item "permitem" on entity "entity" of app "app" in the business unit "org" (a bos_org id). An empty
 * app, entity or permission item grants any; an empty org grants all orgs. A "bos_user" row with "issuper" true
 * is a super user, who holds every permission.
 */
public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.current().get("bos_user", userId);
        return user != null && Boolean.parseBoolean(String.valueOf(user.get("issuper")));
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return isSuperUser(userId) || !grants("perm_userrole", userId, appId, entityNum, permItemId).isEmpty();
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId, appId, entityNum, permItemId);
    }

    /** The same in the given org view (the stand-in has one view). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }

    /** The business units in which the user holds the permission item (any item when it is empty). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        boolean all = isSuperUser(userId);
        for (DynamicObject grant : grants("perm_userrole", userId, appId, entityNum, permItemId)) {
            Object org = Store.valueAt(grant, "org");
            all |= org == null;
            if (org != null && !orgs.contains(((Number) org).longValue())) {
                orgs.add(((Number) org).longValue());
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /**
     * The user holds the permission item on every record the filters select (and there is one): a grant with an
     * org covers the records of that "org", one without covers all.
     */
    public static boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters) {
        List<DynamicObject> grants = grants("perm_userrole", userId, appId, entityNum, permItemId);
        List<DynamicObject> records = Store.current().query(entityNum, filters);
        return !records.isEmpty() && (isSuperUser(userId) || !grants.isEmpty() && records.stream().allMatch(record -> grants.stream()
            .anyMatch(grant -> Store.valueAt(grant, "org") == null || Objects.equals(String.valueOf(Store.valueAt(grant, "org")),
                String.valueOf(Store.valueAt(record, "org"))))));
    }

    /**
     * The rows of a grant entity (this one's, or the HR permission files') that give the user the permission item
     * on the app's entity; an empty app, entity or item on either side matches any.
     */
    public static List<DynamicObject> grants(String grantEntity, long userId, String appId, String entityNum, String permItemId) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : Store.current().query(grantEntity, (QFilter) null)) {
            if (Objects.equals(String.valueOf(Store.valueAt(row, "user")), String.valueOf(userId))
                    && covers(row.get("app"), appId) && covers(row.get("entity"), entityNum) && covers(row.get("permitem"), permItemId)) {
                result.add(row);
            }
        }
        return result;
    }

    private static boolean covers(Object granted, String asked) {
        return granted == null || String.valueOf(granted).isEmpty() || asked == null || asked.isEmpty() || granted.equals(asked);
    }
}
