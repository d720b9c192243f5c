/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** The parent field of a tree base data entity; its long number joins the numbers of the chain of parents. */
public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /** The separator of the long number. */
    public String getLongNumberDLM() {
        return ".";
    }
}
