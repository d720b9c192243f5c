/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

/** How an entity controls permissions; the stand-in's entities all control them by function. */
public class PermissionControlType {
    public boolean isControlFunction() {
        return true;
    }
}
