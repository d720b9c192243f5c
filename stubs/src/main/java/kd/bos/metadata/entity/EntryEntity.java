/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.entity;

import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.commonfield.Field;

/** The design of an entry of an entity: its id, key and name, as a field's. */
public class EntryEntity extends Field<EntryProp> {
}
