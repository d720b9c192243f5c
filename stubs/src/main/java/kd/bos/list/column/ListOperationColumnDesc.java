/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.column;

/** How a list shows its operation column's cells. */
public class ListOperationColumnDesc {
}
