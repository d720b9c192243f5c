/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import host.Store;
import kd.bos.entity.BasedataEntityType;

/** The group (tree) field of a tree list: base data whose records are the tree's nodes. */
public class GroupProp extends BasedataProp {
    public GroupProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public BasedataEntityType getEntityType() {
        return (BasedataEntityType) Store.current().type(getBaseEntityId());
    }

    public String getNumberProp() {
        return getEntityType().getNumberProperty();
    }
}
