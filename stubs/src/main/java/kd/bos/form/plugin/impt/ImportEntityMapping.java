/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.impt;

/** The host's own field mapping of a bill; the stand-in keeps none. */
public class ImportEntityMapping {
}
