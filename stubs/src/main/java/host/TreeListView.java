/*
 * Stand-in of the host platform: an open tree list, a list with a tree on its left. It holds the tree model and the
 * tree view, raises the tree plug-ins' events, and adds the tree's filter for the selected node to the list's.
 */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel();
    private final TreeView treeView = new TreeView("treeview", this::click);
    private final List<QFilter> treeFilters = new ArrayList<>();
    /** The list's field that a node's id selects when no plug-in cancels the tree filter; none: no such filter. */
    private final String groupField;

    public TreeListView(String entity, String groupField, Store store) {
        super(entity, store);
        this.groupField = groupField;
        treeModel.setChildLoader(this::expand);
        if (groupField != null && store.type(entity).getProperty(groupField) instanceof GroupProp) {
            treeModel.setGroupProp((GroupProp) store.type(entity).getProperty(groupField));
        }
    }

    /** Opens as a list does, then the tree: its root (children loaded when it starts opened), its toolbar, its filter. */
    @Override
    public void open(List<String> pluginClasses) throws ReflectiveOperationException {
        super.open(pluginClasses);
        EventObject e = new EventObject(this);
        for (StandardTreeListPlugin plugin : treePlugins()) {
            plugin.setTreeListView(this, treeModel);
            plugin.initializeTree(e);
            plugin.initTreeToolbar(e);
        }
        TreeNode root = treeModel.getRoot();
        if (root != null && root.getId() != null) {
            treeView.addNode(root);
            if (root.isIsOpened() && root.getChildren() != null && root.getChildren().isEmpty()) {
                expand(root.getId());
            }
        }
        if (treeModel.getCurrentNodeId() != null) {
            buildTreeFilter(String.valueOf(treeModel.getCurrentNodeId()));
        }
        refresh();
    }

    @Override
    protected List<QFilter> viewFilters() {
        return treeFilters;
    }

    /** The user expands a node: its children as the plug-ins give them. */
    public void expand(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(treeModel, nodeId);
        treePlugins().forEach(plugin -> plugin.refreshNode(e));
        GroupProp groupProp = treeModel.getGroupProp();
        if (e.getChildNodes() == null && groupProp != null) {
            // no plug-in gave the children: the group's records under the node (the root: those without a parent)
            List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
            filters.add(new QFilter(groupProp.getName(), treeModel.getRoot().getId().equals(nodeId) ? "is null" : "=",
                    treeModel.getRoot().getId().equals(nodeId) ? null : Long.valueOf(nodeId)));
            List<TreeNode> children = new ArrayList<>();
            store.query(groupProp.getBaseEntityId(), filters).forEach(row -> children.add(new TreeNode(nodeId,
                    String.valueOf(row.getPkValue()), row.getLocaleString("name").getLocaleValue())));
            e.setChildNodes(children);
        }
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (e.getChildNodes() != null && node != null) {
            // the tree shows the children under the expanded node, also those that name no parent
            e.getChildNodes().stream().filter(child -> child.getParentid() == null).forEach(child -> child.setParentid(nodeId));
            node.setChildren(new ArrayList<>(e.getChildNodes()));
            treeView.addNodes(e.getChildNodes());
        }
    }

    /** The user clicks a node: the plug-ins' click, then the list is filtered for it. */
    public void click(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(treeView, parentId, nodeId);
        treePlugins().forEach(plugin -> plugin.treeNodeClick(e));
        treeModel.setCurrentNodeId(nodeId);
        buildTreeFilter(nodeId);
        refresh();
    }

    private void buildTreeFilter(String nodeId) {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        treePlugins().forEach(plugin -> plugin.buildTreeListFilter(e));
        treeFilters.clear();
        treeFilters.addAll(e.getQFilters());
        boolean root = nodeId.equals(treeModel.getRoot().getId());
        if (!e.isCancel() && groupField != null && !root) {
            treeFilters.add(new QFilter(groupField, "=", Long.valueOf(nodeId)));
        }
    }

    /** The user searches the tree. */
    public void search(String text) {
        SearchEnterEvent e = new SearchEnterEvent(treeView, text);
        treePlugins().forEach(plugin -> plugin.search(e));
    }

    /** The user clicks a toolbar item; "tblrefresh" refreshes the list unless a plug-in cancels. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, itemKey);
        plugins.forEach(plugin -> plugin.beforeItemClick(e));
        if (!e.isCancel() && "tblrefresh".equalsIgnoreCase(itemKey)) {
            refresh();
        }
    }

    @Override
    public void focusRootNode() {
        treeView.focusNode(treeModel.getRoot());
        treeModel.setCurrentNodeId(treeModel.getRoot().getId());
    }

    /** A click on rows of a tree list also reaches its tree plug-ins (they may focus the row's node). */
    @Override
    public void select(Object... pks) {
        super.select(pks);
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, getSelectedRows());
        treePlugins().forEach(plugin -> plugin.listRowClick(e));
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof StandardTreeListPlugin) {
                result.add((StandardTreeListPlugin) plugin);
            }
        }
        return result;
    }
}
