/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.plugin;

/** The base of a tree list's plug-ins: the stand-in's standard tree list plug-in carries the tree, its model and events. */
public abstract class AbstractTreeListPlugin extends StandardTreeListPlugin {
}
