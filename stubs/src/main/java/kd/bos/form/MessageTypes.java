/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** The kinds of message boxes. */
public enum MessageTypes {
    Default, Commit
}
