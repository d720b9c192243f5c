/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.permission.formplugin.util;

import kd.bos.form.IFormView;

/** Helpers of the permission forms. */
public class PermFormCommonUtil {
    private PermFormCommonUtil() {
    }

    /** Closes the form on the client. */
    public static void closeClientForm(IFormView view) {
        view.close();
    }
}
