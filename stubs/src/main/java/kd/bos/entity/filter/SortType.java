/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.filter;

/** How a list column may be sorted. */
public enum SortType {
    ASC, DESC, NotOrder
}
