/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.IntegerProp;

/** The design of a whole number field. */
public class IntegerField extends Field<IntegerProp> {
}
