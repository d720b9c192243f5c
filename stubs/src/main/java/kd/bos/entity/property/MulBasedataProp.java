/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A field that refers to several records of a base data entity. */
public class MulBasedataProp extends BasedataProp {
    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
