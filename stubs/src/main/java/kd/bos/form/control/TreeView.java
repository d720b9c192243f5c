/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree control: the root nodes it shows and its click listeners. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        nodes.addAll(treeNodes);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    /** Removes the node of that id, wherever it stands. */
    public void deleteNode(String id) {
        delete(nodes, id);
    }

    private static void delete(List<TreeNode> list, String id) {
        if (list != null && !list.removeIf(node -> id.equals(node.getId()))) {
            list.forEach(node -> delete(node.getChildren(), id));
        }
    }

    public void expand(String id) {
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The user clicks (or double clicks) a node. */
    public void fireClick(TreeNodeEvent event, boolean doubleClick) {
        for (TreeNodeClickListener listener : new ArrayList<>(listeners)) {
            if (doubleClick) {
                listener.treeNodeDoubleClick(event);
            } else {
                listener.treeNodeClick(event);
            }
        }
    }
}
