/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.coderule.api;

/** A code rule that numbers an entity's records. */
public class CodeRuleInfo {
    private final String entity;
    private Boolean isModifiable;

    public CodeRuleInfo(String entity) {
        this.entity = entity;
    }

    /** Whether the user may change a number the rule gave. */
    public Boolean getIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(Boolean isModifiable) {
        this.isModifiable = isModifiable;
    }

    public String getEntity() {
        return entity;
    }
}
