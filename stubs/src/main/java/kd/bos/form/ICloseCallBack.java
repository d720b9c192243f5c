/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** A plug-in that is told when a form it opened closes. */
public interface ICloseCallBack {
}
