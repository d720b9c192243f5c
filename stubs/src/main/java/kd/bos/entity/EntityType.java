/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of an entity the platform knows by its number. */
public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
