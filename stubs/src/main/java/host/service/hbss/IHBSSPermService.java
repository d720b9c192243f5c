/*
 * Stand-in of the HR base service app's (hbss) service IHBSSPermService, reached through the service dispatch: it
 * computes from the permission file rows in the store (see IHBSSService) and the "hbss_permconfig" rows.
 */
package host.service.hbss;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class IHBSSPermService {

    /**
     * The admin orgs that the user's permission files grant for the app, entity and permission item. Where admin
     * org permission is not enabled for the plug-in every admin org is permitted; an F7 offers enabled ones only.
     */
    public Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNum, String permItemId,
            Boolean isAdminOrgEnabled, Boolean isF7) {
        if (Boolean.FALSE.equals(isAdminOrgEnabled)) {
            Set<Long> all = new LinkedHashSet<>();
            for (DynamicObject org : Store.current().query("haos_adminorghr", (QFilter) null)) {
                if (!Boolean.TRUE.equals(isF7) || !"0".equals(String.valueOf(org.get("enable")))) {
                    all.add(((Number) org.get("id")).longValue());
                }
            }
            return all;
        }
        return new LinkedHashSet<>(IHBSSService.adminOrgs(userId, appId, entityNum, permItemId, Boolean.TRUE.equals(isF7)));
    }

    public Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entityNum, String permItemId,
            Boolean isAdminOrgEnabled) {
        return getAdminOrgSetByPermItem(userId, appId, entityNum, permItemId, isAdminOrgEnabled, false);
    }

    /** The employee groups that the user's permission files grant for the app, entity and permission item. */
    public Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNum, String permItemId, Boolean isF7) {
        return new LinkedHashSet<>(IHBSSService.granted("empgrp", userId, appId, entityNum, permItemId));
    }

    public Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNum, String permItemId) {
        return getEmpgrpSetByPermItem(userId, appId, entityNum, permItemId, false);
    }

    /** The permission configuration of that key: the fields of the "hbss_permconfig" row whose id it is. */
    public Map<String, Object> queryPermConfig(String formId) {
        Map<String, Object> config = new HashMap<>();
        DynamicObject row = Store.current().get("hbss_permconfig", formId);
        if (row != null) {
            for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                config.put(property.getName(), row.get(property.getName()));
            }
        }
        return config;
    }
}
