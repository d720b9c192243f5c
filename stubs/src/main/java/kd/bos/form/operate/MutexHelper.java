/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/** Network locks on records: one page at a time may hold the lock of a record's operation. */
public class MutexHelper {
    private static final Map<String, String> LOCKS = new HashMap<>();

    public static boolean require(IFormView view, String entity, Object pk, String operation, Boolean strict, StringBuilder message) {
        String lock = entity + "/" + pk + "/" + operation;
        String holder = LOCKS.putIfAbsent(lock, view.getPageId());
        if (holder == null || holder.equals(view.getPageId())) {
            return true;
        }
        message.append("The record is being changed on another page.");
        return false;
    }
}
