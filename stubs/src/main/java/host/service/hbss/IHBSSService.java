/*
 * Stand-in of the HR base service app's (hbss) service IHBSSService, reached through the service dispatch: it
 * computes from the permission file rows in the store.
 */
package host.service.hbss;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The user's HR permission files are the store's "hbss_permfile" rows: "user", optionally "app", "entity",
 * "permitem", and the granted admin org "adminorg" (a haos_adminorghr id) and employee group "empgrp".
 */
public class IHBSSService {

    /** The enabled admin orgs of all the user's permission files. */
    public List<Long> getOrgListFromPermFiles(Long userId) {
        return adminOrgs(userId, null, null, null, true);
    }

    /** The admin orgs of all the user's permission files, disabled ones too. */
    public List<Long> getAllOrgListFromPermFiles(Long userId) {
        return adminOrgs(userId, null, null, null, false);
    }

    /** An admin org is enabled unless its haos_adminorghr row has "enable" "0". */
    static List<Long> adminOrgs(Long userId, String appId, String entityNum, String permItemId, boolean enabledOnly) {
        List<Long> orgs = new ArrayList<>();
        for (Long org : granted("adminorg", userId, appId, entityNum, permItemId)) {
            DynamicObject row = Store.current().get("haos_adminorghr", org);
            if (!enabledOnly || row == null || !"0".equals(String.valueOf(row.get("enable")))) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /** The ids in that field of the user's permission files for the app, entity and permission item. */
    static List<Long> granted(String field, Long userId, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject file : PermissionServiceHelper.grants("hbss_permfile", userId, appId, entityNum, permItemId)) {
            Object id = Store.valueAt(file, field);
            if (id != null && !ids.contains(((Number) id).longValue())) {
                ids.add(((Number) id).longValue());
            }
        }
        return ids;
    }
}
