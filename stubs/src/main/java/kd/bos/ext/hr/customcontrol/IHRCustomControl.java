/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.hr.customcontrol;

/** An HR custom control that sets its own state from the form's status. */
public interface IHRCustomControl {
    void setFormStatus(int status);
}
