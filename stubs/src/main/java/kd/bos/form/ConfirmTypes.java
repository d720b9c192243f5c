/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** The kind of a confirm. */
public enum ConfirmTypes {
    Default, Save, Delete
}
