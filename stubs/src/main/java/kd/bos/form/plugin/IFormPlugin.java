/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin;

/** A plug-in of a form. */
public interface IFormPlugin {
}
