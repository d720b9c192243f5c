/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** The modifier audit field: the user who last changed the record. */
public class ModifierProp extends BasedataProp {
    public ModifierProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
