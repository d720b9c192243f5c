/*
 * Stand-in of the host platform: an open list (a tree list among them) with its plug-ins, in memory. It gathers the
 * plug-ins' filters, selects the rows from the store, and for a tree list holds the tree model and the tree view.
 */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements ITreeListView {
    private final Store store;
    private final TreeListModel treeModel = new TreeListModel();
    private final TreeView treeView = new TreeView("treeview", this::click);
    private final List<QFilter> filters = new ArrayList<>();
    private final List<QFilter> treeFilters = new ArrayList<>();
    /** The list's field that a node's id selects when no plug-in cancels the tree filter; none: no such filter. */
    private String groupField;

    public ListView(Store store, ListShowParameter showParameter) {
        super(store.type(showParameter.getBillFormId()), store);
        this.store = store;
        setFormShowParameter(showParameter);
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    /** Opens the list: the tree's root (its children loaded when it starts opened), the toolbar, the filters. */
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
        refresh();
    }

    /** The plug-ins' filters again, then the tree's filter for the selected node. */
    public void refresh() {
        SetFilterEvent setFilter = new SetFilterEvent(new ArrayList<>());
        plugins.forEach(plugin -> ((AbstractListPlugin) plugin).setFilter(setFilter));
        filters.clear();
        filters.addAll(setFilter.getQFilters());
        if (setFilter.getCustomQFilters() != null) {
            filters.addAll(setFilter.getCustomQFilters());
        }
        Object current = treeModel.getCurrentNodeId();
        if (current != null) {
            buildTreeFilter(String.valueOf(current));
        }
    }

    /** The user expands a node: its children as the plug-ins give them. */
    public void expand(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        treePlugins().forEach(plugin -> plugin.refreshNode(e));
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        if (e.getChildNodes() != null && node != null) {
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
    }

    private void buildTreeFilter(String nodeId) {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        treePlugins().forEach(plugin -> plugin.buildTreeListFilter(e));
        treeFilters.clear();
        treeFilters.addAll(e.getQFilters());
        boolean root = treeModel.getRoot() != null && nodeId.equals(treeModel.getRoot().getId());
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

    /** The filters in force: the plug-ins' and the tree's. */
    public List<QFilter> getFilters() {
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(treeFilters);
        all.removeIf(filter -> filter == null);
        return all;
    }

    /** The rows the filters select. */
    public List<DynamicObject> getRows() {
        return store.query(getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null, getFilters().toArray(new QFilter[0]));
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
