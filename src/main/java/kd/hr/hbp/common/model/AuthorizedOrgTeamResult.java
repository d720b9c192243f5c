/*
 * Holds the outcome of an organization team permission check: either full access, or a map from
 * each team class id to the permitted team ids in that class.
 */
package kd.hr.hbp.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限结果：是否拥有全部组织权限，否则为按组织团队分类的有权限组织团队ID
 */
public class AuthorizedOrgTeamResult {

    private boolean hasAllOrgPerm;
    private Map<Long, List<Long>> hasPermOrgTeamMap = new HashMap<>();

    /**
     * The no-argument constructor starts with the flag false and an empty map; a class with no
     * entry in the map has no permitted teams listed.
     */
    public AuthorizedOrgTeamResult() {
    }

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm, Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    /** 拥有全部组织权限 */
    public static AuthorizedOrgTeamResult allOrg() {
        // The map stays empty when full access is granted, so readers must check hasAllOrgPerm
        // first.
        return new AuthorizedOrgTeamResult(true, new HashMap<>());
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }
}
