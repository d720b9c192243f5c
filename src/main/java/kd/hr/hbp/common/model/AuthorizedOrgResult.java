/*
 * Holds the outcome of an organization permission check: either full access, or a list of
 * permitted organization ids.
 */
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限结果：是否拥有全部组织权限，否则为有权限的行政组织ID（含下级已展开）
 */
public class AuthorizedOrgResult {

    private boolean hasAllOrgPerm;
    private List<Long> hasPermOrgs = new ArrayList<>();

    /**
     * The no-argument constructor starts with hasAllOrgPerm false and an empty id list until the
     * setters fill them in.
     */
    public AuthorizedOrgResult() {
    }

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    /** 拥有全部组织权限 */
    public static AuthorizedOrgResult allOrg() {
        // The id list is left empty because the flag already grants every organization, so readers
        // must test the flag before using the list.
        return new AuthorizedOrgResult(true, new ArrayList<>());
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }
}
