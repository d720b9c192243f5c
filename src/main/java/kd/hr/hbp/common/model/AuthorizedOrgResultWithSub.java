/*
 * Holds the outcome of an organization permission check in which each permitted organization comes
 * as an OrgSubInfo, which also tells whether its subordinates are covered. Full access is
 * signalled by the flag alone.
 */
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限结果：是否拥有全部组织权限，否则为有权限的行政组织及是否包含下级
 */
public class AuthorizedOrgResultWithSub {

    private boolean hasAllOrgPerm;
    private List<OrgSubInfo> hasPermOrgsWithSub = new ArrayList<>();

    /**
     * The no-argument constructor starts with the flag false and an empty OrgSubInfo list.
     */
    public AuthorizedOrgResultWithSub() {
    }

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    /** 拥有全部组织权限 */
    public static AuthorizedOrgResultWithSub allOrg() {
        // The list stays empty when full access is granted, so readers must check hasAllOrgPerm
        // first.
        return new AuthorizedOrgResultWithSub(true, new ArrayList<>());
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }

    public void setHasPermOrgsWithSub(List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }
}
