/*
 * Adds a parent id and a has-child flag so formula items can be placed in a tree. The
 * four-argument constructor sets identity, name and parent, but leaves category and the flag to
 * the caller.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * 树上的公式项：带父节点id；没有父节点的是根节点
 */
public class TreeNodeItem extends Item {

    private String parentId;

    private boolean hasChild;

    public TreeNodeItem() {
    }

    public TreeNodeItem(String id, String uniqueCode, String parentId, String name) {
        setId(id);
        setUniqueCode(uniqueCode);
        setName(name);
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }
}
