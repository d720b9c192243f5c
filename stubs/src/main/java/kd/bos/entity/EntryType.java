/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entry's rows. */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
