/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree control: its id, its parent's id, its text and its children. */
public class TreeNode {
    private final String parentid;
    private final String id;
    private final String text;
    private final boolean parent;
    private final List<TreeNode> children = new ArrayList<>();
    private boolean isOpened;

    public TreeNode(String parentid, String id, String text, boolean parent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.parent = parent;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /** Whether the node is shown as one that may hold children. */
    public boolean isParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }
}
