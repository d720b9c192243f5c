/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.plugin;

/** A plug-in of a list. */
public interface IListPlugin {
}
