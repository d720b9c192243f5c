/*
 * When custom tree search is switched on, a search replaces the tree's contents with a static
 * result tree. A fuzzy name query is narrowed by the same display flags the normal tree uses, then
 * cut down to orgs the user may see, then widened with every ancestor of each hit (read from the
 * structure long number), and finally linked into a tree under the root node. A page-cache flag
 * marks search mode; while it reads "true", node clicks and node refreshes are dropped so the
 * result tree cannot be drilled into or expanded. Clearing the search text resets the flag and
 * rebuilds the normal root.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.AdminOrgTreeHelper;

/**
 * description：树搜索（树控件搜索，模拟为树列表搜索模式）
 */
@ExcludeFromJacocoGeneratedReport
public class HRAdminOrgSearchTreeList extends HRAdminOrgTreeList {

    /**
     * Page-cache key whose value is the string "true" or "false".
     */
    private static final String PAGECACHE_SEARCH_MODE_KEY = "lefttree_search_mode";

    /**
     * The aliases id, parent and name are read by buildRootNodeWithChildren; structlongnumber
     * drives both the permission check and the ancestor lookup.
     */
    private static final String ORG_SELECT_FIELDS = "adminorg.id id, adminorg.name name,"
                    + "adminorg.number number, parentorg parent,structlongnumber,isleaf, sortcode,adminorg.structnumber structnumber";

    private static final String ORG_ORDER_FIELDS = "sortcode, adminorg.number";

    private static final String PROP_LONG_NUMBER = "structlongnumber";

    // 是否定制树搜索过程，默认否
    protected boolean isCustomTreeSearch() {
        // Subclasses return true to use the search path below; with false, search() defers
        // entirely to the parent.
        return false;
    }

    private void setTreeSearchMode(boolean searchMode) {
        // Stored as a string, because isTreeSearchMode compares against exactly "true"; a page
        // with no stored value therefore counts as not in search mode.
        this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, searchMode + "");
    }

    private boolean isTreeSearchMode() {
        return HRStringUtils.equals(this.getPageCache().get(PAGECACHE_SEARCH_MODE_KEY), "true");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // 树搜索模式，屏蔽树的左键点击事件，只是展示搜索结果，不允许钻展
        if (this.isTreeSearchMode()) {
            return;
        }
        super.treeNodeClick(treeNodeEvent);
    }

    @Override
    public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
        // 树搜索模式，屏蔽展开加载更多的情况
        if (this.isTreeSearchMode()) {
            return;
        }
        super.refreshNode(refreshNodeEvent);
    }

    @Override
    public void search(SearchEnterEvent evt) {

        if (!this.isCustomTreeSearch()) {
            super.search(evt);
            return;
        }

        String searchText = evt.getText();

        final TreeView treeView = this.treeListView.getTreeView();

        // Empty search text leaves search mode and restores the normal tree, then simulates a
        // click on the root so the list follows the root again.
        if (HRStringUtils.isEmpty(searchText)) {
            this.setTreeSearchMode(false);
            treeView.deleteAllNodes();
            TreeNode rootNode = this.getRootNode();
            treeView.addNode(rootNode);
            treeView.focusNode(rootNode);
            // 清空搜索后恢复树，选择根树结点
            treeView.treeNodeClick("", rootNode.getId());
            this.setInCludeChild(true);
        } else {
            this.setTreeSearchMode(true);
            // Old nodes are removed first; if no root is found below, the tree stays empty.
            treeView.deleteAllNodes();

            // 支持模糊搜索
            QFilter searchFilter = new QFilter("adminorg.name", "ftlike", searchText);
            // The department, disabled and unused flags are applied here only to the name hits;
            // ancestors added later are not filtered by them.
            QFilter[] filters = AdminOrgTreeHelper.getFilterArrayByFilterParams(searchFilter, this.isShowDepartment(),
                            this.isShowDisable(), this.isShowUnUsing());
            DynamicObjectCollection searchedCollection = this.getOrgHelper().queryOriginalCollection(ORG_SELECT_FIELDS,
                            filters, ORG_ORDER_FIELDS);

            // Only the name hits are checked against permissions; the ancestors queried next are
            // fetched by structure number alone.
            DynamicObjectCollection authorizedCollection = this.filterAuthorizedOrg(searchedCollection);

            // 搜索到的管理组织，需要加上他们的父节点和根节点（层级结构从最上层开始），才能展示成树结构
            DynamicObjectCollection toShowCollection = this.getPatrilineOrgs(authorizedCollection);

            // 将平行的结果集，调整成树结构，并找到根节点
            TreeNode rootNode = this.buildRootNodeWithChildren(toShowCollection);
            // rootNode is null when the root org is not among the rows, for example when nothing
            // matched, so nothing is added.
            if (rootNode != null) {
                treeView.addNode(rootNode);
                treeView.focusNode(rootNode);
            }
        }

    }

    /**
     * A new helper is built on each call, bound to the current entity name.
     */
    private HRBaseServiceHelper getOrgHelper() {
        return new HRBaseServiceHelper(this.getEntityName());
    }

    // 将平行的树结果集，调整成树结构，并找到根节点
    private TreeNode buildRootNodeWithChildren(DynamicObjectCollection toShowCollection) {

        List<TreeNode> toShowNodeList = Lists.newArrayListWithExpectedSize(16);
        TreeNode rootNode = null;

        // An org is marked as a parent (expandable and opened) only if some other shown row names
        // it as its parent.
        Set<String> parentIds =
                        toShowCollection.stream().map(dyno -> dyno.getString("parent")).collect(Collectors.toSet());

        for (DynamicObject orgDyno : toShowCollection) {
            // 找到根节点TreeNode
            if (HRStringUtils.equals(orgDyno.getString("id"), OrgServiceUtil.getAdminRootOrgId() + "")) {
                rootNode = this.getRootNode();
                toShowNodeList.add(rootNode);
                continue;
            }

            String id = orgDyno.getString("id");
            boolean isParent = parentIds.contains(id);
            // The TreeNode arguments are parent id, id, name and the parent flag.
            TreeNode node = new TreeNode(orgDyno.getString("parent"), id, orgDyno.getString("name"), isParent);
            if (isParent) {
                node.setIsOpened(true);
            }
            toShowNodeList.add(node);
        }

        // 节点分层，形成树结构
        Map<String, TreeNode> nodeMap =
                        toShowNodeList.stream().collect(Collectors.toMap(node -> node.getId(), node -> node));
        // nodeMap, built just above with Collectors.toMap, needs unique ids; a duplicate id makes
        // toMap throw IllegalStateException.
        for (TreeNode node : toShowNodeList) {
            String parentId = node.getParentid();
            TreeNode parentNode = nodeMap.get(parentId);
            // A node whose parent id is empty or not in the map stays unattached, so only nodes
            // reachable from the root appear.
            if (HRStringUtils.isNotEmpty(parentId) && parentNode != null) {
                parentNode.addChild(node);
            }
        }

        return rootNode;
    }

    /**
     * Collects the structure number of every hit and of all its ancestors, then re-queries those
     * orgs. For example, long numbers "A!B!C" and "A!D" give the set {A, B, C, D}, which yields
     * both hits plus their shared and separate ancestors.
     */
    private DynamicObjectCollection getPatrilineOrgs(DynamicObjectCollection authorizedCollection) {

        // 去重后所有上级（含自身）的结构编码
        Set<String> structNumberSet = Sets.newHashSetWithExpectedSize(16);

        for (DynamicObject orgDyno : authorizedCollection) {
            String structLongNumber = orgDyno.getString(PROP_LONG_NUMBER);
            // Each row needs a non-null structlongnumber, or split throws a NullPointerException.
            String[] structNumberArr = structLongNumber.split("!");
            structNumberSet.addAll(Arrays.stream(structNumberArr).collect(Collectors.toSet()));
        }

        QFilter toShowOrgFilter = new QFilter("adminorg.structnumber", "in", structNumberSet);
        return getOrgHelper().queryOriginalCollection(ORG_SELECT_FIELDS, toShowOrgFilter.toArray(), ORG_ORDER_FIELDS);
    }

    // 过滤有权限的管理组织

    private DynamicObjectCollection filterAuthorizedOrg(DynamicObjectCollection searchedCollection) {

        // With permission on all orgs, the search hits are returned unchanged.
        AuthorizedOrgResultWithSub authorizedOrgResult = this.getPermOrgResultWithSub();

        if (authorizedOrgResult.isHasAllOrgPerm()) {
            return searchedCollection;
        }

        DynamicObjectCollection authorizedCollection = new DynamicObjectCollection();
        List<OrgSubInfo> hasPermOrgList = authorizedOrgResult.getHasPermOrgsWithSub();
        for (DynamicObject orgDyno : searchedCollection) {
            if (this.judgeHasOrgPerm(orgDyno, hasPermOrgList)) {
                authorizedCollection.add(orgDyno);
            }
        }

        return authorizedCollection;
    }

    private boolean judgeHasOrgPerm(DynamicObject orgDyno, List<OrgSubInfo> hasPermOrgList) {

        // A null or empty grant list means no org passes, so the result tree is empty.
        if (CollectionUtils.isEmpty(hasPermOrgList)) {
            return false;
        }

        // Example: a grant "A!B" with sub-orgs compares "A!B!" as a prefix, so it matches "A!B"
        // and "A!B!C" but not "A!BC"; without sub-orgs, only "A!B" itself matches.
        String orgLongNumber = orgDyno.getString(PROP_LONG_NUMBER);

        // 如果是管理组织节点，判断该节点是否有展示的权限（要么是组织本身有单独的查看权限，要么该组织的父节点有带下级的查看权限）
        for (OrgSubInfo orgInfo : hasPermOrgList) {
            // A grant without sub-orgs needs an exact long-number match; a grant with sub-orgs
            // matches its own long number or any long number below it, ignoring case.
            if ((!orgInfo.isContainsSub() && HRStringUtils.equals(orgLongNumber, orgInfo.getLongStructNumber()))
                            || (orgInfo.isContainsSub() && HRStringUtils.startsWithIgnoreCase(orgLongNumber + "!",
                                            orgInfo.getLongStructNumber() + "!"))) {
                return true;
            }
        }

        return false;
    }

}
