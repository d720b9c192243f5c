/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** The data of a tree list's tree: its root and the selected node. */
public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** Loads the node's children again (as the tree's plug-ins give them) and returns the node. */
    TreeNode refreshNode(String nodeId);

    /** The group field whose records are the tree's nodes. */
    kd.bos.entity.property.GroupProp getGroupProp();
}
