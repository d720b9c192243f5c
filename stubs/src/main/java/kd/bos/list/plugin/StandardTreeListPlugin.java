/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

/** A plug-in of a list with a tree on its left; the host gives it the tree's model and view and raises its events. */
public class StandardTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;
    private ITreeModel treeModel;

    public void setTreeListView(ITreeListView treeListView, ITreeModel treeModel) {
        this.treeListView = treeListView;
        this.treeModel = treeModel;
    }

    /** A plug-in of a tree list has the tree from the start. */
    @Override
    public void setView(kd.bos.form.IFormView view) {
        super.setView(view);
        if (view instanceof ITreeListView) {
            setTreeListView((ITreeListView) view, ((ITreeListView) view).getTreeModel());
        }
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    /** The list opens: the plug-in sets the tree's root. */
    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** A node is expanded: the plug-in gives its children. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    /** A node is selected: the plug-in gives the list's filter for it. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The user searches the tree; by default nothing more than the host's own search. */
    public void search(SearchEnterEvent e) {
    }
}
