/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.TextProp;

/** The design of a text field. */
public class TextField extends Field<TextProp> {
}
