/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.parameter;

/** System parameters: error stack traces are not shown to users. */
public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return false;
    }
}
