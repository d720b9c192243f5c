/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

/** The tree of a tree list, in memory. */
public class TreeListModel implements ITreeModel {
    private kd.bos.entity.property.GroupProp groupProp;
    private final List<kd.bos.orm.query.QFilter> treeFilter = new java.util.ArrayList<>();

    /** An empty root until the plug-ins set the tree's root. */
    private TreeNode root = new TreeNode();
    private Object currentNodeId;
    private java.util.function.Consumer<String> childLoader;

    /** How the open tree list loads a node's children. */
    public void setChildLoader(java.util.function.Consumer<String> childLoader) {
        this.childLoader = childLoader;
    }

    @Override
    public TreeNode refreshNode(String nodeId) {
        childLoader.accept(nodeId);
        return root.getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    /** Puts the nodes under the node of that id. */
    public void addNodes(String parentId, List<TreeNode> nodes) {
        TreeNode parent = root.getTreeNode(parentId, Integer.MAX_VALUE);
        if (parent != null) {
            parent.addChildren(nodes);
        }
    }

    /** Removes the nodes of those ids from their parents. */
    public void deleteNodes(List<String> nodeIds, boolean withChildren) {
        for (String nodeId : nodeIds) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            TreeNode parent = node == null ? null : root.getTreeNode(node.getParentid(), Integer.MAX_VALUE);
            if (parent != null && parent.getChildren() != null) {
                parent.getChildren().remove(node);
            }
        }
    }

    @Override
    public kd.bos.entity.property.GroupProp getGroupProp() {
        return groupProp;
    }

    public void setGroupProp(kd.bos.entity.property.GroupProp groupProp) {
        this.groupProp = groupProp;
    }

    /** The conditions on the tree's node records. */
    public List<kd.bos.orm.query.QFilter> getTreeFilter() {
        return treeFilter;
    }
}
