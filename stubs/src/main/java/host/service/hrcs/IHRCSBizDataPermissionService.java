/*
 * Stand-in of the HR permission application's (hrcs) business data permission service: which admin orgs a user may
 * see, computed from the store's rows.
 *   hrcs_adminorgperm: user, adminorg (an org id; none: all orgs), containssub, entity (none: any entity)
 *   hrcs_orgteamperm: user, classify (the org team classification), orgteam (an org team id; none: all teams)
 *   hrcs_structprojectperm: user, structproject (a structure project id; none: all structure projects)
 *   hrcs_ignoredatarule: entity (its lists skip the data rule)      hrcs_orgtreepermprop: entity, prop
 *   haos_adminorgstruct rows of structure project 1010, current version, give an org's structlongnumber.
 */
package host.service.hrcs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;

public class IHRCSBizDataPermissionService {

    public Boolean isIgnoreEntityDataRule(String appId, String entity) {
        return !rows("hrcs_ignoredatarule", new QFilter("entity", "=", entity)).isEmpty();
    }

    public String getOrgTreePermPropCfg(String entity) {
        List<DynamicObject> rows = rows("hrcs_orgtreepermprop", new QFilter("entity", "=", entity));
        return rows.isEmpty() ? null : rows.get(0).getString("prop");
    }

    /** The orgs granted, each with the orgs below it where the grant contains them. */
    public AuthorizedOrgResult getUserAdminOrgs(Long userId, String appId, String entity, String permItem, String prop,
            Map<String, Object> params) {
        AuthorizedOrgResultWithSub withSub = getUserAdminOrgsWithSub(userId, appId, entity, permItem, prop, params);
        if (withSub.isHasAllOrgPerm()) {
            return AuthorizedOrgResult.allOrg();
        }
        List<Long> orgIds = new ArrayList<>();
        for (OrgSubInfo grant : withSub.getHasPermOrgsWithSub()) {
            for (DynamicObject struct : currentStructs()) {
                String longNumber = struct.getString("structlongnumber");
                boolean covered = Objects.equals(struct.getLong("adminorg"), grant.getOrgId()) || grant.isContainsSub()
                        && grant.getLongStructNumber() != null && longNumber.startsWith(grant.getLongStructNumber() + "!");
                if (covered && !orgIds.contains(struct.getLong("adminorg"))) {
                    orgIds.add(struct.getLong("adminorg"));
                }
            }
        }
        return new AuthorizedOrgResult(false, orgIds);
    }

    public AuthorizedOrgResult getUserAdminOrgsF7(Long userId, String appId, String entity, String permItem, String prop,
            Map<String, Object> params) {
        return getUserAdminOrgs(userId, appId, entity, permItem, prop, params);
    }

    /** The user's grants on the entity: each org, whether it contains the orgs below, its structure long number. */
    public AuthorizedOrgResultWithSub getUserAdminOrgsWithSub(Long userId, String appId, String entity, String permItem,
            String prop, Map<String, Object> params) {
        List<OrgSubInfo> grants = new ArrayList<>();
        for (DynamicObject grant : rows("hrcs_adminorgperm", new QFilter("user", "=", userId))) {
            if (grant.get("entity") != null && !Objects.equals(grant.getString("entity"), entity)) {
                continue;
            }
            if (grant.get("adminorg") == null) {
                return AuthorizedOrgResultWithSub.allOrg();
            }
            long orgId = grant.getLong("adminorg");
            String longNumber = currentStructs().stream().filter(struct -> struct.getLong("adminorg") == orgId)
                    .map(struct -> struct.getString("structlongnumber")).findFirst().orElse(null);
            grants.add(new OrgSubInfo(orgId, grant.getBoolean("containssub"), longNumber));
        }
        return new AuthorizedOrgResultWithSub(false, grants);
    }

    public AuthorizedOrgResultWithSub getUserAdminOrgsF7WithSub(Long userId, String appId, String entity, String permItem,
            String prop, Map<String, Object> params) {
        return getUserAdminOrgsWithSub(userId, appId, entity, permItem, prop, params);
    }

    /** The org teams granted to the user, by classification. */
    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entity, String permItem, String prop) {
        Map<Long, List<Long>> teams = new HashMap<>();
        for (DynamicObject grant : rows("hrcs_orgteamperm", new QFilter("user", "=", userId))) {
            if (grant.get("orgteam") == null) {
                return AuthorizedOrgTeamResult.allOrg();
            }
            teams.computeIfAbsent(grant.getLong("classify"), classify -> new ArrayList<>()).add(grant.getLong("orgteam"));
        }
        return new AuthorizedOrgTeamResult(false, teams);
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entity, String permItem, String prop) {
        return getAuthorizedOrgTeams(userId, appId, entity, permItem, prop);
    }

    /** The structure projects granted to the user. */
    public AuthorizedStructResult getUserStructProjects(Long userId, String appId, String entity, String permItem, String prop,
            Map<String, Object> params) {
        AuthorizedStructResult result = new AuthorizedStructResult();
        for (DynamicObject grant : rows("hrcs_structprojectperm", new QFilter("user", "=", userId))) {
            if (grant.get("structproject") == null) {
                result.setHasAllStruct(true);
            } else {
                result.getAuthorizedStructs().add(grant.getLong("structproject"));
            }
        }
        return result;
    }

    public AuthorizedStructResult getUserStructProjectsF7(Long userId, String appId, String entity, String permItem, String prop,
            Map<String, Object> params) {
        return getUserStructProjects(userId, appId, entity, permItem, prop, params);
    }

    /** Every admin org; only the enabled ones when asked. */
    public List<Long> getAllAdminOrgs(Boolean enabledOnly) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : rows("haos_adminorg", Boolean.TRUE.equals(enabledOnly) ? new QFilter("enable", "=", "1") : null)) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    private static List<DynamicObject> currentStructs() {
        return Store.current().query("haos_adminorgstruct", new QFilter[] {new QFilter("structproject", "=", 1010L),
            new QFilter("iscurrentversion", "=", "1")});
    }

    private static List<DynamicObject> rows(String entity, QFilter filter) {
        return Store.current().query(entity, filter);
    }
}
