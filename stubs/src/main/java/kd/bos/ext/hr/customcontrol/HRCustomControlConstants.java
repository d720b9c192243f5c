/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.hr.customcontrol;

/** The words of a custom control's lock text: the bill statuses in which it is locked. */
public class HRCustomControlConstants {
    public static final String LOCK_NEW = "new";
    public static final String LOCK_EDIT = "edit";
    public static final String LOCK_VIEW = "view";
    public static final String LOCK_SUBMIT = "submit";
    public static final String LOCK_AUDIT = "audit";

    private HRCustomControlConstants() {
    }
}
