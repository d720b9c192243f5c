/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** Where a floating form opens beside its target control. */
public enum FloatingDirection {
    LeftCenter, RightCenter
}
