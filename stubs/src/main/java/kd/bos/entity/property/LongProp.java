/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A long integer field. */
public class LongProp extends DynamicProperty implements ISimpleProperty {
    public LongProp(String name) {
        super(name);
    }
}
