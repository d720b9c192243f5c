/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.entity.property.DateTimeProp;

/** The design of a date and time field. */
public class DateTimeField extends Field<DateTimeProp> {
}
