/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** The channel to the client: calls a method of a control there. */
public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    /** Sends an action (such as showSlideBill) with its parameters to the client. */
    void addAction(String action, Object param);

    void setEntryProperty(String key, String property, Object value);

    void removeInvokeControlMethod(String key, String methodName);
}
