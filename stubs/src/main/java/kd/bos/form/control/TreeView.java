/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.entity.tree.TreeNode;

/**
 * The tree control the user sees: the nodes it shows by id (each under its parent id), and the focused node. A click
 * sent to it runs the host's node click.
 */
public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final BiConsumer<String, String> click;
    private TreeNode focused;
    private final List<String> checked = new java.util.ArrayList<>();
    private boolean rootVisible = true;
    private String customStyles;
    private final List<kd.bos.form.control.events.TreeNodeClickListener> listeners = new java.util.ArrayList<>();

    /** A tree of a form, whose clicks go to its listeners. */
    public TreeView(String key) {
        this(key, null);
    }

    public TreeView(String key, BiConsumer<String, String> click) {
        super(key);
        this.click = click;
    }

    /** Shows the node with its loaded children. */
    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::addNode);
        }
    }

    public void addNodes(List<TreeNode> added) {
        added.forEach(this::addNode);
    }

    /** Removes the node and the nodes shown under it. */
    public void deleteNode(String nodeId) {
        nodes.remove(nodeId);
        nodes.values().stream().filter(node -> nodeId.equals(node.getParentid())).map(TreeNode::getId).toList()
                .forEach(this::deleteNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        focused = node;
    }

    /** Shows the node again as it is now (its text, its loaded children). */
    public void updateNode(TreeNode node) {
        addNode(node);
    }

    /** Scrolls to the node; nothing to do in memory. */
    public void showNode(String nodeId) {
    }

    /** The user's check marks: a search checks the node it found. */
    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    /** The tree's state as the client reports it: the focused node and the checked ones. */
    public class TreeState {
        public String getFocusNodeId() {
            return focused == null ? null : focused.getId();
        }

        /** The focused node: its id, parentid and text. */
        public Map<String, Object> getFocusNode() {
            return focused == null ? null : Map.of("id", focused.getId(), "parentid", String.valueOf(focused.getParentid()), "text", focused.getText());
        }

        public List<String> getSelectedNodeId() {
            return new java.util.ArrayList<>(checked);
        }
    }

    public TreeNode getFocused() {
        return focused;
    }

    /** The user clicks the node. */
    public void treeNodeClick(String parentId, String nodeId) {
        if (click != null) {
            click.accept(parentId, nodeId);
            return;
        }
        TreeNode node = nodes.get(nodeId);
        fireClick(new kd.bos.form.control.events.TreeNodeEvent(this, node == null ? parentId : node.getParentid(), nodeId), false);
    }

    /** The nodes shown, by id. */
    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    public void addTreeNodeClickListener(kd.bos.form.control.events.TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void expand(String nodeId) {
    }

    /** The user clicks (or double-clicks) the node: its listeners get the event. */
    public void fireClick(kd.bos.form.control.events.TreeNodeEvent event, boolean doubleClick) {
        focused = nodes.getOrDefault(String.valueOf(event.getNodeId()), focused);
        for (kd.bos.form.control.events.TreeNodeClickListener listener : new java.util.ArrayList<>(listeners)) {
            if (doubleClick) {
                listener.treeNodeDoubleClick(event);
            } else {
                listener.treeNodeClick(event);
            }
        }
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
}
