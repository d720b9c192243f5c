/*
 * Holds the inputs and running state of a search over an organization tree list: the search text,
 * the list view it runs in, the flags and the checked node ids that the search fills in as it
 * goes. The page cache, form view and root node are read from the list view on every call, while
 * the tree view is copied once and can be replaced.
 */
package kd.hr.hbp.common.constants.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;

/**
 * 组织树搜索参数：按名称或按组织ID在树列表中搜索
 */
public class OrgTreeSearchParam {

    private final String searchText;
    private final ListView listView;
    private TreeView treeView;
    private boolean clickNode;
    private boolean searchById;
    private final List<String> checkNodeIds = new ArrayList<>();

    public OrgTreeSearchParam(String searchText, ListView listView) {
        this.searchText = searchText;
        this.listView = listView;
        // Takes the tree view from the list once at construction; setTreeView can swap it later,
        // but getRootNode still reads the list view's own tree model.
        this.treeView = listView.getTreeListView().getTreeView();
    }

    public String getSearchText() {
        return searchText;
    }

    /** 按组织ID搜索（列表行点击时定位其组织），此时没有搜索文本 */
    public OrgTreeSearchParam(Long searchId, ListView listView) {
        this((String) null, listView);
    }

    public IFormView getFormView() {
        return listView;
    }

    public IPageCache getPageCache() {
        return listView.getPageCache();
    }

    /** 树的根节点 */
    public TreeNode getRootNode() {
        return listView.getTreeListView().getTreeModel().getRoot();
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public boolean isSearchById() {
        return searchById;
    }

    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }

    /** 搜索中选中的节点 */
    public List<String> getCheckNodeIds() {
        return checkNodeIds;
    }
}
