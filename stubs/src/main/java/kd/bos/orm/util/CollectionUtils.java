/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm.util;

/** Collection checks, as in kd.bos.util. */
public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
