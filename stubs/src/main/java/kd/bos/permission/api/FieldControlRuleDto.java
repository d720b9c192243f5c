/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** A field control rule for an org (and its sub-orgs, where included). */
public class FieldControlRuleDto {
    private Long mainOrgId;
    private boolean includeSubOrg;
    private List<Long> subOrgId = new ArrayList<>();
    private FieldControlRule fieldControlRule = new FieldControlRule();

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public void setSubOrgId(List<Long> subOrgId) {
        this.subOrgId = subOrgId;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
