/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control.events;

/** Told when the user clicks a tree node. */
public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
