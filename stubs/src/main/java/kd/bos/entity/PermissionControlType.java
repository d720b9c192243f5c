/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

/** How an entity controls permissions: by function unless its metadata says otherwise. */
public class PermissionControlType {
    private boolean controlFunction = true;

    public boolean isControlFunction() {
        return controlFunction;
    }

    public void setControlFunction(boolean controlFunction) {
        this.controlFunction = controlFunction;
    }
}
