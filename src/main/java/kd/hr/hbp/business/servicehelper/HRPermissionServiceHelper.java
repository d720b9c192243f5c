/*
 * Works out which organizations the current request user may access for an entity in an app.
 * getPermOrgs asks the permission service across permission items. getPermHROrgs turns an
 * all-organizations answer into an explicit list of every bos_org id. getMainOrgIds first maps an
 * app number to its app id.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 当前用户的组织权限
 */
public class HRPermissionServiceHelper {

    /**
     * 当前用户在应用的实体上有权限的业务单元(任一权限项)
     */
    public static HasPermOrgResult getPermOrgs(String appId, String entityName) {
        // The null permission item id asks for organizations under any permission item.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityName, null);
    }

    /**
     * 有权限的HR业务单元ID；有全部组织权限时为全部组织
     */
    public static List<Long> getPermHROrgs(String appId, String entityName) {
        HasPermOrgResult permOrgResult = getPermOrgs(appId, entityName);
        if (!permOrgResult.hasAllOrgPerm()) {
            return permOrgResult.getHasPermOrgs();
        }
        List<Long> orgIds = new ArrayList<>();
        // With all-organization permission, every bos_org row is read without a filter, so the
        // list covers every organization.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 实体主组织的有权限组织ID，应用按编码给出
     */
    public static List<Long> getMainOrgIds(String entityName, String appNumber) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        // An unknown app number gives a null app id, which is passed on to the permission query
        // unchanged.
        return getPermHROrgs(appInfo == null ? null : appInfo.getId(), entityName);
    }
}
