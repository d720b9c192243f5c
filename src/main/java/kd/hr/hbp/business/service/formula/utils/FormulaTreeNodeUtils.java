/*
 * Turns flat formula items (id, parent id, name) into platform TreeNode trees and supplies the
 * root items of the function and data grade categories. It can also collect, from a flat list, all
 * ancestors or all descendants of a chosen set of items. Every method links items only through
 * their id and parent id.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式项与树节点的转换，及按父子关系查找
 */
public class FormulaTreeNodeUtils {

    public static final String FUNCTION_CATEGORY = "FC";

    public static final String DATA_GRADE_CATEGORY = "DG";

    private FormulaTreeNodeUtils() {
    }

    /**
     * 公式项列表转为树：父节点不在列表中的项为根节点（同id只取第一个）；空列表为空
     */
    public static Optional<List<TreeNode>> loadTreeNodeItemList(List<? extends TreeNodeItem> items) {
        if (items == null || items.isEmpty()) {
            return Optional.empty();
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        for (TreeNodeItem item : items) {
            // The first item with a given id wins; later duplicates are dropped and never become
            // parents or children.
            if (!nodes.containsKey(item.getId())) {
                TreeNode node = new TreeNode(item.getParentId(), item.getId(), item.getName(), false);
                nodes.put(item.getId(), node);
                parents.put(item.getId(), item.getParentId());
            }
        }
        List<TreeNode> roots = new ArrayList<>();
        for (Map.Entry<String, TreeNode> node : nodes.entrySet()) {
            // An item is a root when its parent id names no collected item, or names itself, so a
            // self-parented item is not added as its own child. Example: A with parent "" and B
            // with parent A give one opened root A with child B.
            TreeNode parent = nodes.get(parents.get(node.getKey()));
            if (parent == null || parent == node.getValue()) {
                node.getValue().setIsOpened(true);
                roots.add(node.getValue());
            } else {
                parent.addChild(node.getValue());
            }
        }
        // Leaf flags are set only after every link exists: a node counts as a leaf when
        // getChildren() is still null after linking.
        nodes.values().forEach(node -> node.setLeaf(node.getChildren() == null));
        return Optional.of(roots);
    }

    /**
     * The category code is passed as both the first and second constructor arguments, with an
     * empty third argument; the display name is a localized text fetched by resource key.
     */
    public static TreeNodeItem getFunctionRootItem() {
        return new TreeNodeItem(FUNCTION_CATEGORY, FUNCTION_CATEGORY, "",
            ResManager.loadKDString("函数", "FormulaTreeNodeUtils_0", "hrmp-hbp-business"));
    }

    /**
     * Same shape as the function root, with DATA_GRADE_CATEGORY and its own resource key.
     */
    public static TreeNodeItem getDataGradeRootItem() {
        return new TreeNodeItem(DATA_GRADE_CATEGORY, DATA_GRADE_CATEGORY, "",
            ResManager.loadKDString("数据分级", "FormulaTreeNodeUtils_1", "hrmp-hbp-business"));
    }

    /** 找到的项在全部项中的所有上级（不含已找到的） */
    public static List<TreeNodeItem> getAllParentTreeNodeItem(List<? extends TreeNodeItem> found,
        List<? extends TreeNodeItem> all) {
        Map<String, TreeNodeItem> byId = new LinkedHashMap<>();
        // putIfAbsent keeps the first item per id, matching the first-wins rule of
        // loadTreeNodeItemList.
        all.forEach(item -> byId.putIfAbsent(item.getId(), item));
        // Seeding seen with the found ids keeps them out of the result, and each ancestor is added
        // once even when several found items share it.
        Set<String> seen = ids(found);
        List<TreeNodeItem> parents = new ArrayList<>();
        for (TreeNodeItem item : found) {
            TreeNodeItem parent = byId.get(item.getParentId());
            // The climb stops at a parent id not present in all, or at an id already seen, which
            // also ends cyclic parent chains. Example: found [C] with C under B under A gives [B,
            // A].
            while (parent != null && seen.add(parent.getId())) {
                parents.add(parent);
                parent = byId.get(parent.getParentId());
            }
        }
        return parents;
    }

    /** 找到的项在全部项中的所有下级（不含已找到的） */
    public static List<TreeNodeItem> getAllChildTreeNodeItem(List<? extends TreeNodeItem> found,
        List<? extends TreeNodeItem> all) {
        Set<String> seen = ids(found);
        // Breadth-first search: each dequeued id is compared with the parent id of every item in
        // all, and new children are queued in turn. Example: found [A], with B under A and C under
        // B, gives [B, C].
        List<String> open = new ArrayList<>(seen);
        List<TreeNodeItem> children = new ArrayList<>();
        while (!open.isEmpty()) {
            String parentId = open.remove(0);
            for (TreeNodeItem item : all) {
                // seen.add returns false for found items and already collected ones, so each item
                // is returned at most once and cycles end.
                if (HRStringUtils.equals(parentId, item.getParentId()) && seen.add(item.getId())) {
                    children.add(item);
                    open.add(item.getId());
                }
            }
        }
        return children;
    }

    private static Set<String> ids(List<? extends TreeNodeItem> items) {
        Set<String> ids = new HashSet<>();
        items.forEach(item -> ids.add(item.getId()));
        return ids;
    }
}
