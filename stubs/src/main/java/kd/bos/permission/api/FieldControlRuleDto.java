/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** One field permission rule: the org it holds in (with sub-orgs or not) and the fields that can't be read or written. */
public class FieldControlRuleDto {
    private final Long mainOrgId;
    private final boolean includeSubOrg;
    private final List<Long> subOrgId;
    private final FieldControlRuleDto fieldControlRule = this;
    private final Set<String> canNotReadFields = new HashSet<>();
    private final Set<String> canNotWriteFields = new HashSet<>();

    public FieldControlRuleDto(Long mainOrgId, boolean includeSubOrg, List<Long> subOrgId) {
        this.mainOrgId = mainOrgId;
        this.includeSubOrg = includeSubOrg;
        this.subOrgId = subOrgId;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    /** The rule's field sets (the stand-in holds them itself). */
    public FieldControlRuleDto getFieldControlRule() {
        return fieldControlRule;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }
}
