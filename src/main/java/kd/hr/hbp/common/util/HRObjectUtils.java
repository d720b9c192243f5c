/*
 * Delegates emptiness checks to the platform ObjectUtils, so this class adds no rules of its own.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {

    private HRObjectUtils() {
    }

    /** null、空字符串、空集合、空 Map 与空数组为空 */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
