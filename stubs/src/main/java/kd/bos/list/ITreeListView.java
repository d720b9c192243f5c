/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import kd.bos.form.control.TreeView;

/** The view of a tree list, holding its tree control. */
public interface ITreeListView {
    TreeView getTreeView();

    kd.bos.entity.datamodel.ITreeModel getTreeModel();

    /** Focuses and selects the tree's root node. */
    void focusRootNode();

    /** Reloads the list for the tree's current node. */
    void refresh();
}
