/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.log.api;

/** The operation log: the stand-in tells the user what was logged. */
public interface ILogService {
    default void addLog(OpLogAppInfo info) {
        host.FormView.shown().add("operation log: " + info);
    }
}
