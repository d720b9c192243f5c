/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree control: the nodes it shows, whether its root is shown, its style, its click listeners. */
public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private boolean rootVisible = true;
    private String customStyles;

    public TreeView(String key) {
        super(key);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public String getCustomStyles() {
        return customStyles;
    }

    public void setCustomeStyles(String customStyles) {
        this.customStyles = customStyles;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    /** The user clicks the node of that id. */
    public void clickNode(String nodeId) {
        treeNodeClickListeners.forEach(listener -> listener.treeNodeClick(new TreeNodeEvent(this, nodeId)));
    }
}
