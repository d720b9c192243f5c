/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** The rows of an entry of a record. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
