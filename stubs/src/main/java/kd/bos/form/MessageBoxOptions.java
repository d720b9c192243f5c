/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** The buttons a message box offers. */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel;

    public int getValue() {
        return ordinal();
    }
}
