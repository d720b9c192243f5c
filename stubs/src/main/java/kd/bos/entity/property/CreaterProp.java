/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** The creator audit field: the user who made the record. */
public class CreaterProp extends BasedataProp {
    public CreaterProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
