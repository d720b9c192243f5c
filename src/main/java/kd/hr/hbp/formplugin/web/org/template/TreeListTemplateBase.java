/*
 * Lazy-loading organization tree for a list view, with the entity-specific queries left to
 * subclass hooks. getRootNode resolves the struct project and permissions, then caches the root;
 * getTreeViewCollection loads each node's children, either current rows within permitted long
 * numbers or history rows at the query date, and marks leaves. Permission results, long-number
 * lists, the show-disabled state, the business filter and search progress live in the page cache
 * between requests. Refresh and changes of include-child, date or struct project clear those
 * caches and rebuild the tree. Text search and row clicks share one path that loads missing
 * ancestors, then checks and focuses the matched node.
 */
package kd.hr.hbp.formplugin.web.org.template;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.PermCustomParamUtil;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultStructProjectProcessor;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * Abstract base for organization tree lists. Subclasses pass the tree model, the org type
 * ("adminOrg" and "orgTeam" change behaviour here), the name of the parent property used when
 * grouping child rows, and the property holding the org id for permission filters. It also listens
 * for F7 selection so the struct project processor can adjust lookups.
 */
@ExcludeFromJacocoGeneratedReport
public abstract class TreeListTemplateBase extends HRStandardTreeList implements BeforeF7SelectListener {

    protected static final Log logger = LogFactory.getLog(TreeListTemplateBase.class);
    /**
     * Page-cache key holding the JSON list of remaining search matches; an empty string or null
     * means no matches are pending.
     */
    private static final String ORG_SEARCH_NODE = "org_searchNode";
    /**
     * Page-cache key holding the last search text, used to tell a repeated Enter (walk the cached
     * matches) from a new search.
     */
    private static final String ORG_OLD_SEARCH_TEXT = "org_oldSearchText";
    protected OrgTreeModel orgTreeModel;
    /**
     * Memoized permission result, mirrored in the page cache under perm_org_result_withsub; reset
     * to null on refresh so getPermOrgResultWithSub reads or queries it again.
     */
    protected AuthorizedOrgResultWithSub permOrgResultWithSub;
    /**
     * Cached version flag, "0" for a history date other than today and "1" otherwise; once set by
     * getCurrentVersionVal or getDataStatusAndBSedFilter it is not recomputed within this plugin
     * instance.
     */
    protected String currentVersionVal;
    /**
     * Property name used in the "in" filters built from permitted long numbers; it is only read in
     * this class, so a subclass must assign it before children load.
     */
    protected String orgStructNumberProperty;
    protected int queryHisTreeDateCount;
    // 历史树查询SQL片段
    protected StringBuilder hisSubFiledFromSql = new StringBuilder();
    /**
     * Fixed WHERE part of the history query, appended right after the select/from fragment; the
     * business part in hisSubWhereBizSql follows any text from getHisOtherWhereSql.
     */
    protected StringBuilder hisSubWhereCommonSql = new StringBuilder();
    protected StringBuilder hisSubWhereBizSql = new StringBuilder();
    String orgType;//组织类型
    /**
     * Long number of the built root node, set only when getRootNode builds a fresh root rather
     * than reading the cached one.
     */
    String rootNodeLongNumber;
    /**
     * Default ordering for sub-tree rows, replaced by getTreeOrderBys whenever that returns a
     * non-empty value.
     */
    String subTreeOrderBys = "structlongnumber";
    /**
     * Last filter built by getDataStatusAndBSedFilter; rebuilt on every call, so it does not act
     * as a cache.
     */
    private QFilter dataStatusAndBSedFilter;
    private QFilter orgEnableFilter;
    /**
     * Tri-state show-disabled flag: null until isShowDisable first resolves it from the form
     * parameter, the page cache or metadata.
     */
    private Boolean isShowDisable = null;
    /**
     * Map from permitted long number to whether sub-organizations are included, built lazily and
     * only for adminOrg trees.
     */
    private Map<String, Boolean> orgSubStructLongNumberPermMap;
    /**
     * Property name of the parent id on child rows, used by setOrgLeaf to group children under
     * their parent.
     */
    String dynParentProperty;
    private String orgIdProperty;
    /**
     * Business filter taken from the page cache or the bizQFilterKey form parameter; see
     * getTreeCustomFilter for the order.
     */
    private QFilter curTreeBizQFilter;
    /**
     * All long numbers the tree may show, loaded once per instance from the page cache or
     * getAllPermissionStructLongNumbers.
     */
    private List<String> allPermLongNumberList;

    /**
     * Passes the entity name and include-child flag to the base tree list, stores the org type on
     * the model so helper code sees it, sets the root id to "100000" and the model's init status
     * to "2" (used as the initstatus condition in getDataStatusAndBSedFilter), and installs the
     * default struct project processor, which setView later binds to this view.
     */
    public TreeListTemplateBase(OrgTreeModel orgTreeModel, String orgType, String dynParentProperty, String orgIdProperty) {
        super(orgTreeModel.getEntityName(), orgTreeModel.isIncludeChild());
        this.orgTreeModel = orgTreeModel;
        this.orgType = orgType;
        this.dynParentProperty = dynParentProperty;
        this.orgIdProperty = orgIdProperty;
        orgTreeModel.setOrgType(this.orgType);
        this.setRootId("100000");
        orgTreeModel.setInitStatus("2");
        // 组织方案插件
        structProjectCapable = new DefaultStructProjectProcessor();
    }

    // 搜索结束后将焦点切回根节点
    private static void orgTreeNodeClick(OrgTreeSearchParam searchParam) {
        // Acts only when focus is not already on the root: it clears checked nodes, fires a click
        // on the root so its list data reloads, and then focuses it.
        TreeView treeView = searchParam.getTreeView();
        TreeNode rootNode = searchParam.getRootNode();
        if (!rootNode.getId().equals(treeView.getTreeState().getFocusNodeId())) {
            //清空树节点选中状态
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
            focusNodeAfterSearch(searchParam, rootNode);
        }
    }

    /**
     * Focuses the node in the tree control and, for a list view, also makes it the tree model's
     * current node, so later refreshes and row clicks start from it.
     */
    public static void focusNodeAfterSearch(OrgTreeSearchParam searchParam, TreeNode node) {
        searchParam.getTreeView().focusNode(node);
        IFormView formView = searchParam.getFormView();
        if (formView instanceof ListView) {
            ITreeListView treeListView = ((ListView) formView).getTreeListView();
            treeListView.getTreeModel().setCurrentNodeId(node.getId());
        }
    }

    /**
     * On the platform refresh operation this clears the cached root and long numbers and the
     * memoized permission result, so the tree is rebuilt from fresh permissions; for adminOrg
     * trees the old permission is read first so refreshPerChgRebuildTree can rebuild only when the
     * grant changed. It then re-syncs the current node with the focused node and sets the
     * "refresh" custom parameter, which makes refreshNode re-query children instead of reusing
     * loaded ones.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Matched by class name, so only the Refresh operation reaches this branch.
        if ("kd.bos.form.operate.formop.Refresh".equals(args.getSource().getClass().getName())) {
            AuthorizedOrgResultWithSub oldPermOrgResult = null;
            if ("adminOrg".equals(orgTreeModel.getOrgType())) {
                // 行政树需要权限变更做特殊处理
                oldPermOrgResult = getPermOrgResultWithSub();
            }
            // 先删除cache，再取权限
            TreeTemplateHelper.removeRootAndStructLongNumberCache(getPageCache());
            // With the field cleared, the next getPermOrgResultWithSub call reads the page cache
            // or queries again.
            this.permOrgResultWithSub = null;

            if ("adminOrg".equals(orgTreeModel.getOrgType()) && oldPermOrgResult != null) {
                refreshPerChgRebuildTree(oldPermOrgResult);
            }
            // 重新查询没有上级的组织并缓存
            queryConditionalOrgAndCache();
            // 获取主树和有焦点的树
            TreeView treeView = this.getTreeListView().getTreeView();
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            // 主树和有焦点的树不在一条线上
            if (!StringUtils.isEmpty(focusNodeId) && !ObjectUtils.isEmpty(currentNodeId) &&
                    !focusNodeId.equals(currentNodeId.toString())) {
                // Looks the focused node up to depth 20; when it is not in the loaded tree the
                // click falls back to the root.
                TreeNode treeNode = getTreeModel().getRoot().getTreeNode(focusNodeId, 20);
                if (treeNode != null) {
                    treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                } else {
                    TreeNode root = getTreeModel().getRoot();
                    if (root != null) {
                        treeView.treeNodeClick(root.getParentid(), root.getId());
                    }
                }
            }
            // 标记为刷新
            this.getView().getFormShowParameter().setCustomParam("refresh", "refresh");
        }
    }

    /**
     * 权限发生变更时，重新更新行政树
     *
     * @param oldPermOrgResult 刷新前的权限结果
     */
    @ExcludeFromJacocoGeneratedReport
    private void refreshPerChgRebuildTree(AuthorizedOrgResultWithSub oldPermOrgResult) {
        // Example: old grant {org 1 with subs, org 2 without}, new grant {org 1 with subs, org 2
        // with subs}: sizes match, but org 2's include-sub flag changed, so the tree is rebuilt.
        // Nothing is rebuilt when both grants are full permission, when both are empty, or when
        // every org id and flag matches.
        List<OrgSubInfo> permOrgWithSub = oldPermOrgResult.getHasPermOrgsWithSub();
        AuthorizedOrgResultWithSub permOrgResultWithSubNew = this.getPermOrgResultWithSub();
        if (permOrgResultWithSubNew.isHasAllOrgPerm() && oldPermOrgResult.isHasAllOrgPerm()) {
            return;
        }
        if (ObjectUtils.isEmpty(permOrgWithSub)) {
            permOrgWithSub = Collections.emptyList();
        }
        // Keyed by org id; a duplicate entry can only turn false into true, never true into false.
        Map<Long, Boolean> map = new HashMap<>(permOrgWithSub.size());
        for (OrgSubInfo orgSubInfo : permOrgWithSub) {
            Long orgId = orgSubInfo.getOrgId();
            Boolean isContainSub = map.get(orgId);
            // 这里兼容挂了两次同一个组织的情况
            if (isContainSub != null && isContainSub) {
                continue;
            }
            map.put(orgSubInfo.getOrgId(), orgSubInfo.isContainsSub());
        }
        List<OrgSubInfo> permOrgWithSubNew = permOrgResultWithSubNew.getHasPermOrgsWithSub();
        if (ObjectUtils.isEmpty(map) && ObjectUtils.isEmpty(permOrgWithSubNew)) {
            return;
        }
        // One side empty or a different count means the grant changed, so the whole tree is
        // rebuilt without comparing entries.
        if (ObjectUtils.isEmpty(map) || ObjectUtils.isEmpty(permOrgWithSubNew) || map.size() != permOrgWithSubNew.size()) {
            // 新的权限和老的权限不一致，重刷
            rebuildTreeNode();
            return;
        }
        // 如果数据量一样，按照挂载的Map进行比对
        for (OrgSubInfo orgSubInfo : permOrgWithSubNew) {
            if (null == map.get(orgSubInfo.getOrgId())) {
                rebuildTreeNode();
                return;
            }
            if (orgSubInfo.isContainsSub() != map.get(orgSubInfo.getOrgId())) {
                rebuildTreeNode();
                return;
            }
        }
    }


    private StructProjectCapable structProjectCapable;
    private String originallyF7ProKey;
    private Boolean conditionalOrgAndCacheResult;
    AuthorizedOrgResultWithSub dateChgPermResult;
    DynamicObject rootNodeDynamicObj;

    /**
     * Binds the struct project processor to this view and gives it a key supplier that returns the
     * parent field's permission property for an F7 lookup and the list permission key otherwise;
     * the permitted struct projects come from getPermStructProject, which returns null unless a
     * subclass overrides it.
     */
    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        this.getStructProjectCapable().wrapView(this.getView());
        this.getStructProjectCapable().setPropKeySupplier(() -> {
            if (this.isCurrentViewF7()) {
                // 获取权限对应的F7的属性
                return this.getParentF7PropWrap((ListShowParameter) this.getView().getFormShowParameter());
            }
            return this.getListPermProKey();
        });
        this.getStructProjectCapable().setGetStructProjectPerm(this::getPermStructProject);
    }

    /**
     * True when the list is opened as an F7 lookup; assumes the show parameter is a
     * ListShowParameter.
     */
    private boolean isCurrentViewF7() {
        return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
    }

    /**
     * After a hyperlink click the chosen struct project id is copied into the parent page cache
     * for F7 lookups.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        this.setStructProjectCache2ParentView();
    }

    //处理父界面交互动作，这里获取到方案的Id，并缓存到父界面。
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        this.setStructProjectCache2ParentView();
    }

    /**
     * Registers the tree filter button, the show-disabled checkbox and the OK button for click
     * events, which beforeClick and click handle, then lets the struct project processor add its
     * own listeners.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // 显示禁用
        addClickListeners("btntreefilter");
        addClickListeners("chkshowdisable");
        addClickListeners("btnok");
        this.getStructProjectCapable().registerListener(eventObject);
    }

    /**
     * F7 filtering is delegated entirely to the struct project processor.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        this.getStructProjectCapable().beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getStructProjectCapable().afterBindData(e);
    }

    /**
     * Does not call the base class; new-data setup is left to the struct project processor.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getStructProjectCapable().afterCreateNewData(e);
    }

    /**
     * Resolves the struct project and its permission parameter first, because the later permission
     * and filter calls depend on them. A cached root is returned as is. Otherwise the placeholder
     * text depends on whether the struct project id is 1010 (root organization not initialized) or
     * anything else (organization scope not assigned). A subclass supplier keyed by the root row's
     * id takes over when present, and its node is not cached; otherwise the node is filled from
     * the root row, its long number recorded, and its JSON cached under org_root_node.
     */
    @Override
    public TreeNode getRootNode() {
        logger.info("getRootNode begin");
        // 设置方案
        this.getStructProjectCapable().getStructProject();
        // 设置方案对应的权限控制点
        this.setStructProjectParam4Perm();
        IPageCache pageCache = getPageCache();
        String rootNodeStr = pageCache.get("org_root_node");
        if (!StringUtils.isEmpty(rootNodeStr)) {
            TreeNode rootTreeNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            return rootTreeNode;
        }
        String text;
        if (this.getStructProjectCapable().getStructProject().getLong("id") == 1010L) {
            text = ResManager.loadKDString("未初始化根组织", "TreeListTemplateBase_1", "hrmp-hbp-formplugin", new Object[0]);
        } else {
            text = ResManager.loadKDString("组织范围未分配。", "TreeListTemplateBase_4", "hrmp-hbp-formplugin", new Object[0]);
        }
        // Placeholder node used when no root row is found; encapsulateRootNode leaves it unchanged
        // for a null row.
        TreeNode rootNode = new TreeNode("", "0", text, "0");
        DynamicObject rootNodeDynamicObj = this.getRootDynamicObject();
        if (null != rootNodeDynamicObj && this.getDefinedDyVsCustomNode().containsKey(rootNodeDynamicObj.getLong("id"))) {
            Supplier<TreeNode> supplier = this.getDefinedDyVsCustomNode().get(rootNodeDynamicObj.getLong("id"));
            return supplier.get();
        }
        // 设置根节点属性
        encapsulateRootNode(rootNode, rootNodeDynamicObj);
        rootNodeLongNumber = rootNode.getLongNumber();

        pageCache.put("org_root_node", SerializationUtils.toJsonString(rootNode));
        logger.info(String.format("getRootNode end with root id: %s", rootNode.getId()));
        return rootNode;
    }

    /**
     * Chooses the permission property key, the parent field's property for an F7 lookup and the
     * list permission key otherwise, and registers the cached struct project ids under that key on
     * the view.
     */
    protected void setStructProjectParam4Perm() {
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isF7 = listParameter.isLookUp();
        String propKey;
        // 判断是否有F7，根据F7获取控制点的Key值
        if (isF7) {
            propKey = getParentF7PropWrap(listParameter);
            PermCustomParamUtil.setStructProjectParam(this.getView(), this.getParentF7PropWrap(listParameter), getStructProjectIdsFromCache());
        } else {
            propKey = getListPermProKey();
        }
        logger.info(String.format("setStructProjectParam4Perm propKey: %s", propKey));
        PermCustomParamUtil.setStructProjectParam(this.getView(), propKey, getStructProjectIdsFromCache());
    }

    /**
     * Hook mapping a root row id to a supplier of a custom root node; empty by default, so
     * getRootNode builds the standard node unless a subclass overrides it.
     */
    protected Map<Long, Supplier<TreeNode>> getDefinedDyVsCustomNode() {
        return Collections.emptyMap();
    }

    protected DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber) {
        return null;
    }

    /**
     * Picks the root row. Without tree permission filtering, or with full permission (team
     * permission for orgTeam trees, org permission otherwise), it uses getRootNodeDyn. A history
     * tree at a date other than today searches within the permitted long numbers at that date.
     * Otherwise it builds a permission filter (team ids for orgTeam, orgs and subs for others) and
     * asks getCurVerTreeNodeDynInPerm with the root tree filter. With struct project 1010 and no
     * match it falls back to getRootDynByRootId.
     */
    @Override
    public DynamicObject getRootDynamicObject() {
        if (!orgTreeModel.isFilterTreePerm()) {
            return this.getRootNodeDyn();
        }
        // 有全部权限时直接取根节点
        if ("orgTeam".equals(orgTreeModel.getOrgType())) {
            if (this.getPermOrgTeamResult().isHasAllOrgPerm()) {
                return this.getRootNodeDyn();
            }
        } else {
            if (this.getPermOrgResultWithSub().isHasAllOrgPerm()) {
                return this.getRootNodeDyn();
            }
        }
        // The condition amounts to a history tree whose query date is not today.
        if (orgTreeModel.isHisTree() && (!orgTreeModel.isHisTree() || !isCurNowDate())) {
            QFilter structLongNumberAndSubFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(this.getPermOrgResultWithSub(), orgIdProperty);
            DynamicObject rootNodeDynamicObj = getHisTreeRootNodeDynInPerm(structLongNumberAndSubFilter);
            if (null == rootNodeDynamicObj && this.getStructProjectCapable().getStructProject().getLong("id") == 1010L) {
                rootNodeDynamicObj = this.getRootDynByRootId();
            }
            return rootNodeDynamicObj;
        }

        QFilter permFilter;
        if ("orgTeam".equals(orgTreeModel.getOrgType())) {
            permFilter = new QFilter("orgteam.id", "in", this.getPermOrgTeamIdResult());
        } else {
            permFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(this.getPermOrgResultWithSub(), orgIdProperty);
        }

        QFilter orgTreeFilter = this.getOrgRootTreeFilter();
        DynamicObject rootNodeDynamicObj = getCurVerTreeNodeDynInPerm(permFilter, orgTreeFilter);
        if (null == rootNodeDynamicObj && this.getStructProjectCapable().getStructProject().getLong("id") == 1010L) {
            return this.getRootDynByRootId();
        }
        // A history tree viewed at today's date returns version rows, so their ids are swapped for
        // source ids and node ids stay stable across dates.
        resetHisDynVidBySourceId(rootNodeDynamicObj);
        return rootNodeDynamicObj;
    }

    /**
     * Only history trees at today's date have their ids rewritten; a null row is ignored.
     */
    protected void resetHisDynVidBySourceId(DynamicObject orgDynObj) {
        if (orgDynObj != null && orgTreeModel.isHisTree() && orgTreeModel.isCurNowDate()) {
            setOrgDynFiledId(orgDynObj);
        }
    }

    /**
     * Same rewrite for every row of a child collection; the collection must be non-null when the
     * condition holds.
     */
    protected void resetHisSubVidBySourceId(DynamicObjectCollection dynCol) {
        if (orgTreeModel.isHisTree() && this.isCurNowDate()) {
            dynCol.forEach(this::setOrgDynFiledId);
        }
    }

    /**
     * Replaces id with sourcevid and parentorg with psourcevid, so the row's node id and parent
     * link refer to the source records rather than to version rows.
     */
    private void setOrgDynFiledId(DynamicObject dyn) {
        dyn.set("id", dyn.getLong("sourcevid"));
        dyn.set("parentorg", dyn.getLong("psourcevid"));
    }

    /**
     * Hook for the current-version root inside permission; returns null here, so the fallbacks in
     * getRootDynamicObject apply.
     */
    protected DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter commonFilter) {
        return null;
    }

    /**
     * Root row chosen by the configured root id; used whenever no permitted root can be found.
     */
    protected abstract DynamicObject getRootDynByRootId();

    protected DynamicObject getRootNodeDyn() {
        return null;
    }

    /**
     * Finds the deepest organization that is an ancestor of every row matching the root tree
     * filter, through the helper that computes the common parent long number, and loads it with
     * the data-status filter. With no matching rows it uses getRootDynByRootId instead.
     */
    public DynamicObject getCurTreeRootNodeDyn(String selectFields) {
        QFilter orgTreeFilter = this.getOrgRootTreeFilter();
        if (orgTreeFilter == null) {
            return this.getRootDynByRootId();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getEntityName());
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{orgTreeFilter});
        if (null == dynamicObjects || 1 > dynamicObjects.length) {
            return this.getRootDynByRootId();
        }
        String commonParentStructLongNumber = TreeTemplateHelper.getParentOrgStructLongNumberByOrgArray(dynamicObjects);
        // 查询当前组织
        QFilter[] filters = new QFilter[]{
                new QFilter("structlongnumber", "=", commonParentStructLongNumber),
                this.getDataStatusAndBSedFilter()};
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    /**
     * Hook for the history-tree root within the permitted long numbers; null here.
     */
    protected DynamicObject getHisTreeRootNodeDynInPerm(QFilter structLongNumberFilter) {
        return null;
    }

    /**
     * Loads children for the node being expanded. If it is not the current node, selection and the
     * current node move to it first. Node id "-1" (the no-data node) gets no children. Loaded
     * children are reused unless the "refresh" flag set by beforeDoOperation is present. When the
     * root is expanded and parentless orgs were cached, the virtual parent node "999999999" is
     * appended.
     */
    @Override
    public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
        // 刷新节点
        String nodeId = refreshNodeEvent.getNodeId().toString();
        Object refreshNodeId = refreshNodeEvent.getNodeId();
        //获取当前主树中选中的节点的ID
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        //获取根节点
        TreeNode rootNode = this.getTreeModel().getRoot();
        //刷新节点和主树中选中的节点的ID不等时
        if (!refreshNodeId.equals(currentNodeId)) {
            ITreeListView treeListView = getTreeListView();
            TreeView treeView = treeListView.getTreeView();
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            // Precondition: the refreshed node is already in the loaded tree.
            TreeNode node = OrgTreeUtils.getNode(rootNode, refreshNodeId);
            treeView.focusNode(node);
            treeListView.getTreeModel().setCurrentNodeId(node.getId());
        }
        TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 20);
        List<TreeNode> childNodes = Lists.newArrayListWithCapacity(2);
        if (!HRStringUtils.equals(nodeId, "-1")) {
            List<TreeNode> curNodeChildren = node.getChildren();
            Object refreshObj = getView().getFormShowParameter().getCustomParam("refresh");
            // 已有下级且不是刷新操作时直接使用已有下级，否则重新查询
            if (ObjectUtils.isEmpty(curNodeChildren) || refreshObj != null) {
                // 获取子节点
                childNodes = getChildNodesWrap(this.getEntityName(), nodeId);
            } else {
                childNodes = curNodeChildren;
            }
        }
        if (!CollectionUtils.isEmpty(childNodes)) {
            node.setIsOpened(true);
        }
        // 存在无上级组织时，在根节点下添加虚拟父节点
        if (!HRStringUtils.equals(rootNode.getId(), "999999999") && HRStringUtils.equals(nodeId, rootNode.getId()) && (getPageCache().get("do_not_have_parent_org_structlongnumber") != null)
                && childNodes.stream().noneMatch(child -> "999999999".equals(child.getId()))) {
            // The noneMatch check keeps repeated refreshes from adding a second virtual parent
            // node.
            childNodes.add(parentVirtualNode(nodeId));
        }
        refreshNodeEvent.setChildNodes(childNodes);
    }

    /**
     * Turns the rows for one parent into the string maps that buildTreeChildNodes converts into
     * TreeNodes.
     */
    @Override
    public List<Map<String, String>> getTreeViewByParentId(String entityName, String currentNodeId) {
        DynamicObjectCollection dyColl = getTreeViewCollection(entityName, currentNodeId);
        return encapsulationTreeMap(dyColl);
    }

    /**
     * Each row becomes a map with id, boid, name, enable, parent, isleaf ("1" or "0"), longnumber
     * and tobedisableflag ("" when the property is missing); isvirtualorg is added only when the
     * row has it. A null or empty collection gives an empty list.
     */
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection dyColl) {
        List<Map<String, String>> list = Lists.newArrayList();
        if (CollectionUtils.isEmpty(dyColl)) {
            return list;
        }

        String parent = "parent";

        // The parent column depends on org type: parentorg for adminOrg, parentorgteam for
        // orgTeam, parent for any other type.
        if ("adminOrg".equals(orgType)) {
            parent = "parentorg";
        } else if ("orgTeam".equals(orgType)) {
            parent = "parentorgteam";
        }

        for (DynamicObject dyn : dyColl) {
            Map<String, String> map = Maps.newHashMap();
            map.put("id", dyn.getString("id"));
            map.put("boid", dyn.getString("boid"));
            map.put("name", dyn.getString("name"));
            map.put("enable", dyn.getString("enable"));
            map.put("parent", dyn.getString(parent));
            map.put("isleaf", dyn.getBoolean("isleaf") ? "1" : "0");
            map.put("longnumber", dyn.getString("structlongnumber"));
            map.put("tobedisableflag", dyn.containsProperty("tobedisableflag") ? dyn.getString("tobedisableflag") : "");
            if (dyn.containsProperty("isvirtualorg")) {
                map.put("isvirtualorg", dyn.getBoolean("isvirtualorg") ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            }
            // 封装其他字段，子类可以重写
            this.encapsulationOrgTreeOtherFiled(map, dyn);
            list.add(map);
        }
        return list;
    }

    /**
     * Hook for subclasses to add extra keys to each node map; no-op here.
     */
    protected void encapsulationOrgTreeOtherFiled(Map<String, String> dataMap, DynamicObject colDyn) {

    }

    /**
     * Returns null when the node is not loaded or has no long number, unless it is the virtual
     * parent "999999999". A history tree at another date queries by a long-number list at that
     * date: "-1" and "0" give empty collections, the virtual node uses the cached parentless long
     * numbers, other nodes their permitted sub numbers. Otherwise current rows are filtered by
     * data status, enable, struct project and permitted long numbers, and version ids are
     * rewritten. Leaf flags are set last on both paths.
     */
    @Override
    public DynamicObjectCollection getTreeViewCollection(String entityName, String currentNodeId) {
        TreeNode currentNode = OrgTreeUtils.getNode(this.getTreeModel().getRoot(), currentNodeId);
        long startTime = System.currentTimeMillis();
        logger.info("TreeListTemplateBase.getTreeViewCollection,currentNodeId={}", currentNodeId);
        if (currentNode == null) {
            logger.info("TreeListTemplateBase.getTreeViewCollection, currentNode is null");
            return null;
        }
        String currentStructLongNumber = currentNode.getLongNumber();
        // 如果不是虚拟父节点，并且长编码为空返回空
        if (!"999999999".equals(currentNode.getId()) && StringUtils.isEmpty(currentStructLongNumber)) {
            return null;
        }
        DynamicObjectCollection treeViewDynObjColl;
        if (orgTreeModel.isHisTree() && (!orgTreeModel.isHisTree() || !isCurNowDate())) {
            Date dateParam = getDateParam();
            // No date from the subclass means today.
            if (null == dateParam) {
                dateParam = new Date();
            }
            List<String> treeViewStructNumberList = null;
            if (HRStringUtils.equals("-1", currentNodeId)) {
                treeViewDynObjColl = new DynamicObjectCollection();
            } else if (HRStringUtils.equals("0", currentNodeId)) {
                treeViewDynObjColl = new DynamicObjectCollection();
            } else {
                if (HRStringUtils.equals(currentNodeId, "999999999")) {
                    String doNotHaveParentOrgStructLongNumbers = this.getPageCache().get("do_not_have_parent_org_structlongnumber");
                    // The cache entry is a JSON set written by parseDoNotHaveParentOrgAndCache,
                    // the same entry whose presence lets refreshNode add the virtual node.
                    treeViewStructNumberList = Lists.newArrayList((Set) SerializationUtils.fromJsonString(doNotHaveParentOrgStructLongNumbers, Set.class));
                } else {
                    treeViewStructNumberList = getHisTreeViewStructNumberFilter(currentStructLongNumber);
                }
                treeViewDynObjColl = queryHisTreeViewDynamicCollection(treeViewStructNumberList, dateParam);
            }
        } else {
            // 获取权限的树有数据的长编码
            QFilter treeViewStructNumberFilter = getTreeViewStructNumberFilter(currentStructLongNumber);
            // 加载当前日期的树
            treeViewDynObjColl = queryCurTreeViewDynamicCollection(new QFilter[]{getCurTreeBizCommonQFilter(), treeViewStructNumberFilter});
            resetHisSubVidBySourceId(treeViewDynObjColl);
        }
        // 设置是否叶子节点
        setOrgLeaf(treeViewDynObjColl, dynParentProperty);
        logger.info("TreeListTemplateBase.getTreeViewCollection,currentNodeId={},cost={}", currentNodeId, System.currentTimeMillis() - startTime);
        return treeViewDynObjColl;
    }

    /**
     * Marks each row's isleaf with one child query for all rows. Rows are keyed by boid, so with
     * duplicate boids only the last row is updated. A null child collection marks every row as a
     * leaf; otherwise a row is a leaf when no child carries its boid in the parent property.
     * Example: rows with boid 10 and 20, children only with parent 10, so 10 is not a leaf and 20
     * is.
     */
    public void setOrgLeaf(DynamicObjectCollection dynObjCol, String dynParentProperty) {
        if (dynObjCol == null) {
            return;
        }
        Map<Long, DynamicObject> notLeafDynMap = new HashMap<>();
        for (DynamicObject dyn : dynObjCol) {
            notLeafDynMap.put(dyn.getLong("boid"), dyn);
        }
        Map<Long, DynamicObject> queryChildDynMap = getNeedQueryToSetLeafDynMap(notLeafDynMap);

        DynamicObjectCollection childDynCol = this.getCurChildDynCol(queryChildDynMap.keySet());

        if (childDynCol == null) {
            for (DynamicObject dyn : notLeafDynMap.values()) {
                dyn.set("isleaf", Boolean.TRUE);
            }
        } else {
            Map<Long, List<DynamicObject>> curOrgGroupParentCol = childDynCol.stream().collect(Collectors.groupingBy(dyn -> dyn.getLong(dynParentProperty)));

            Set<Map.Entry<Long, DynamicObject>> curOrgColEntry = queryChildDynMap.entrySet();
            for (Map.Entry<Long, DynamicObject> curOrgMap : curOrgColEntry) {
                Long curOrgId = curOrgMap.getKey();
                DynamicObject curOrgDyn = curOrgMap.getValue();
                List<DynamicObject> childDynList = curOrgGroupParentCol.get(curOrgId);
                if (ObjectUtils.isEmpty(childDynList)) {
                    curOrgDyn.set("isleaf", Boolean.TRUE);
                } else {
                    curOrgDyn.set("isleaf", Boolean.FALSE);
                }
            }
        }

    }

    /**
     * 非叶子节点且没有下级时，设置空的下级列表，避免重复请求查询
     */
    @Override
    protected void setLazyNodeLeafChildren(TreeNode node) {
        if (node == null) {
            return;
        }
        // The empty list, rather than null, marks a non-leaf node as already loaded so it is not
        // queried again.
        if (!node.isLeaf() && node.getChildren() == null) {
            node.addChildren(new ArrayList<>(0));
        }
    }

    /**
     * Chooses which rows need a child query. Each branch copies every entry keyed by boid, so the
     * result holds the same rows as the input; a null or empty input gives an empty map.
     */
    public Map<Long, DynamicObject> getNeedQueryToSetLeafDynMap(Map<Long, DynamicObject> notLeafDynMap) {
        Map<Long, DynamicObject> queryChildDynMap = new HashMap<>();
        if (ObjectUtils.isEmpty(notLeafDynMap)) {
            return queryChildDynMap;
        }
        List<DynamicObject> notIsLeafDynList = new ArrayList<>(notLeafDynMap.values());

        if (!orgTreeModel.isFilterTreePerm() || this.isHasAllOrgPerm()) {
            queryChildDynMap.putAll(notLeafDynMap);
        } else {
            if ("orgTeam".equals(orgTreeModel.getOrgType())) {
                queryChildDynMap.putAll(notLeafDynMap);
            } else {
                for (DynamicObject dyn : notIsLeafDynList) {
                    queryChildDynMap.put(dyn.getLong("boid"), dyn);
                }
            }
        }
        return queryChildDynMap;
    }

    /**
     * Full-permission check that uses team permissions for orgTeam trees and org permissions for
     * all other types.
     */
    protected boolean isHasAllOrgPerm() {
        boolean isHasAllOrgPerm;
        if ("orgTeam".equals(orgTreeModel.getOrgType())) {
            isHasAllOrgPerm = this.getPermOrgTeamResult().isHasAllOrgPerm();
        } else {
            isHasAllOrgPerm = this.getPermOrgResultWithSub().isHasAllOrgPerm();
        }
        return isHasAllOrgPerm;
    }

    /**
     * First checks by prefix whether the row lies under a long number granted with subs; otherwise
     * runs a query for the orgs matched by the permission long-number filter and checks whether
     * the row's boid is among them.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isContainWithPermByLongNumberOrBOId(DynamicObject dyn) {
        Set<Map.Entry<String, Boolean>> orgSubStructPerm = this.getOrgSubStructLongNumberPermMap().entrySet();
        for (Map.Entry<String, Boolean> orgStructPermMap : orgSubStructPerm) {
            String orgPermLongNumber = orgStructPermMap.getKey();
            Boolean isContainSubPerm = orgStructPermMap.getValue();
            if (isContainSubPerm && dyn.getString("structlongnumber").startsWith(orgPermLongNumber)) {
                return true;
            }
        }
        QFilter permStructLongNumberFilter = TreeTemplateHelper.getPermStructLongNumberFilter(this.permOrgResultWithSub, this.orgIdProperty);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getEntityName());
        DynamicObjectCollection originalDynColl = serviceHelper.queryOriginalCollection(this.orgIdProperty, permStructLongNumberFilter.toArray());
        Set<Long> adminOrgBOIdSet = originalDynColl.stream().map(originalDyn -> originalDyn.getLong(this.orgIdProperty)).collect(Collectors.toSet());
        return adminOrgBOIdSet.contains(dyn.getLong("boid"));
    }


    /**
     * Loads child rows whose parent property refers to any of the given ids; a null result makes
     * setOrgLeaf mark every row as a leaf.
     */
    protected abstract DynamicObjectCollection getCurChildDynCol(Set<Long> orgIds);

    /**
     * Blank text is ignored; otherwise a search parameter with click-on-match enabled runs the
     * lazy search.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        if (!StringUtils.isBlank(evt.getText())) {
            //创建搜索参数对象
            OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(), (ListView) this.getView());
            searchParam.setClickNode(true);
            //懒加载条件搜索
            this.searchFromLazyOrgTree(searchParam);
        }

    }

    /*
     * 处理包含下级、查询日期和组织方案的值变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // 获取值变化属性名
        String propertyName = changedArgs.getProperty().getName();
        // Toggling include-child clears cached root and long numbers, recomputes parentless orgs
        // for history trees, and clicks the current node again so the list reloads with the new
        // setting.
        if ("chkincludechild".equals(propertyName)) {
            TreeTemplateHelper.removeRootAndStructLongNumberCache(this.getPageCache());
            // 重新查询没有上级的组织并缓存
            queryConditionalOrgAndCache();
            // 若当前节点不为空，则点击当前节点，重新查询当前节点的数据
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            if (StringUtils.isNotBlank(currentNodeId)) {
                String curNodeIdStr = currentNodeId.toString();
                TreeNode currentTreeNode = this.getTreeModel().getRoot().getTreeNode(curNodeIdStr, 20);
                // Assumes the current node is still loaded within depth 20.
                this.treeListView.getTreeView().treeNodeClick(currentTreeNode.getParentid(), curNodeIdStr);
            }

        } else if ("searchdate".equals(propertyName)) {
            // A new query date invalidates the caches; only the root is refreshed and clicked,
            // which reloads its children at the new date.
            TreeTemplateHelper.removeRootAndStructLongNumberCache(this.getPageCache());
            // 刷新根节点
            IListView iListView = (IListView) this.getView();
            ITreeListView adminOrgTreeView = iListView.getTreeListView();
            ITreeModel treeModel = adminOrgTreeView.getTreeModel();
            TreeView treeView = adminOrgTreeView.getTreeView();
            String rootId = adminOrgTreeView.getTreeModel().getRoot().getId();
            TreeNode treeNode = treeModel.refreshNode(rootId);
            if (treeNode != null) {
                treeView.updateNode(treeNode);
                treeView.focusNode(treeNode);
                // 节点选择，触发 treeNodeClick
                treeView.treeNodeClick(treeNode.getParentid(), rootId);
            }
        } else if ("structproject".equals(propertyName)) {
            // Clearing the struct project is undone by restoring the old value, so a project stays
            // selected; a real change clears caches, lets the processor react, and rebuilds the
            // tree.
            ChangeData changeData = changedArgs.getChangeSet()[0];
            if (changeData.getNewValue() == null) {
                this.getModel().setValue("structproject", changeData.getOldValue());
                return;
            }
            TreeTemplateHelper.removeRootAndStructLongNumberCache(this.getPageCache());
            this.getStructProjectCapable().propertyChanged(changedArgs);
            this.rebuildTreeNode();
            this.getView().updateView();
        }
    }

    /**
     * Hook for the current-version child query; null here, which setOrgLeaf skips and
     * encapsulationTreeMap turns into an empty list.
     */
    protected DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        return null;
    }

    /**
     * Hook for the history child query by long-number list at a date; null here.
     */
    protected DynamicObjectCollection queryHisTreeViewDynamicCollection(List<String> treeViewStructNumberList, Date queryDate) {
        return null;
    }

    /**
     * Every long number the tree may show, used when tree permission filtering is off or the user
     * has full permission; cached by getAllPermissionStructNumbers.
     */
    protected abstract List<String> getAllPermissionStructLongNumbers();

    /**
     * Select fields for queryConditionalOrgAtSearchDate; parseDoNotHaveParentOrgAndCache reads id,
     * structlongnumber, parent and isroot, so an override must include them.
     */
    protected String getOrgParentStructLongNumberQueryFields() {
        return "";
    }

    /**
     * A null row leaves the placeholder root untouched; otherwise the helper fills the node, then
     * the icon hook and the enable-based name hook run in that order.
     */
    protected void encapsulateRootNode(TreeNode rootNode, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        TreeTemplateHelper.encapsulateRootOrgTeamNode(rootNode, dynamicObject, orgTreeModel);
        treeNodeIcon(rootNode, dynamicObject);
        this.resetOrgNameByEnableInfo(rootNode, dynamicObject);
    }

    /**
     * Icon hooks for the root row and for child node maps; both are no-ops here.
     */
    protected void treeNodeIcon(TreeNode treeNode, DynamicObject dynamicObject) {

    }

    protected void treeNodeIcon(TreeNode treeNode, Map<String, String> map) {

    }

    /**
     * Loads the chain of nodes under the given long numbers down to the searched node, using the
     * layerCount form parameter that queryTreeNodeWithParent sets just before.
     */
    protected abstract void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam searchParam,
                                                                 List<String> structNumbers, TreeNode node);

    /**
     * Current trees search with the subclass structure filter; history trees search by text alone.
     */
    private List<TreeNode> searchTreeNode(OrgTreeSearchParam searchParam) {
        if (!orgTreeModel.isHisTree()) {
            return this.searchCurTreeNode(searchParam.getSearchText(), this.getSearchTreeStructFilter());
        }
        return this.searchHisTreeNode(searchParam.getSearchText());
    }

    /**
     * On the OK button the chosen struct project id is copied to the parent page cache.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            // 将方案Id缓存到父界面
            this.setStructProjectCache2ParentView();
        }
    }

    /**
     * The tree filter button opens the date and show-disabled popup when the subclass enables it,
     * and otherwise the show-disabled popup with the current cached flag.
     */
    @Override
    public void click(EventObject evt) {
        // 获取当前点击控件实体
        Control control = (Control) evt.getSource();
        // 历史树显示禁用弹出框
        if ("btntreefilter".equals(control.getKey().toLowerCase(Locale.ROOT))) {
            if (this.isShowDisableAndSearchDate()) {
                this.showSearchDateAndIsShowDisableFormWindow();
            } else {
                // 单据显示禁用弹出框
                FormShowParameter formShowParameter = this.showAdminOrgTreeFilterDialog();
                if (formShowParameter == null) {
                    return;
                }
                String chkShowDisable = this.getPageCache().get("chkshowdisable");
                formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 查询日期和显示禁用弹出框
     */
    private void showSearchDateAndIsShowDisableFormWindow() {
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        formShowParameter.setFormId("hbp_treequerycriteria");
        String chkShowDisable = this.getPageCache().get("chkshowdisable");
        // The popup receives "false" when no flag is cached and today when no date is cached; a
        // cached date is the JSON of a LocalDate, converted back to a Date.
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable == null ? String.valueOf(Boolean.FALSE) : chkShowDisable);
        String cachedSearchDate = this.getView().getPageCache().get("searchdate");
        formShowParameter.setCustomParam("searchdate", cachedSearchDate == null ? KDDateUtils.today() : HRDateTimeUtils.localDate2Date((LocalDate) JSON.parseObject(cachedSearchDate, LocalDate.class)));
        // The callback id btntreefilter is what closedCallBack checks for.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "btntreefilter"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * When the popup left treeConditionChanged as "true", the new date goes into the form
     * parameter, the flag is cleared and the tree is rebuilt; otherwise nothing changes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getActionId().equals("btntreefilter")) {
            String treeConditionChanged = getView().getPageCache().get("treeConditionChanged");
            if (HRStringUtils.equals(treeConditionChanged, "true")) {
                this.getView().getFormShowParameter().getCustomParams().put("searchdate", this.getDateParam());
                this.getView().getPageCache().remove("treeConditionChanged");
                // 重新构建树
                this.rebuildTreeNode();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    // 处理父界面交互动作，这里获取到方案的Id，并缓存到父界面。
    private void setStructProjectCache2ParentView() {
        // Only for F7 lookups with a parent view: the struct project id is stored in the parent
        // page cache under current_orgscheme_type_ followed by the calling field's control key.
        if (this.isCurrentViewF7()) {
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
            if (parentView != null) {
                String controlKey = this.getView().getFormShowParameter().getCloseCallBack().getControlKey();
                parentView.getPageCache().put("current_orgscheme_type_" + controlKey, this.getStructProjectCapable().getStructProject().getString("id"));
            }
        }
    }

    /**
     * Subclasses return true to use the combined date and show-disabled popup instead of the
     * show-disabled one.
     */
    protected boolean isShowDisableAndSearchDate() {
        return false;
    }

    /**
     * 显示禁用时的弹框内容
     */
    public FormShowParameter showAdminOrgTreeFilterDialog() {
        // The show-disabled popup floats to the right of the filter button at 140 by 50 pixels;
        // getDefaultShowDisableValFromMeta also reads its form id.
        FormShowParameter formShowParameter = new FormShowParameter();
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("140px");
        cssValue.setHeight("50px");
        openStyle.setInlineStyleCss(cssValue);
        formShowParameter.setFormId("hbp_orgtreefiter");
        // 设置弹框的关闭回调句柄
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "btntreefilter"));
        formShowParameter.setCaption(ResManager.loadKDString("显示禁用", "TreeListTemplateBase_0", "hrmp-hbp-formplugin", new Object[0]));
        return formShowParameter;
    }

    /**
     * Hooks to alter a node's text by its enable state, for child maps and for the root row;
     * no-ops here.
     */
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {

    }

    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {

    }

    /**
     * Structure filter passed to searchCurTreeNode for current-tree searches.
     */
    protected abstract QFilter getSearchTreeStructFilter();

    protected abstract List<String> getSearchTreeStructNumberList();

    protected abstract List<TreeNode> searchHisTreeNode(String searchText);

    protected abstract List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter);

    /**
     * Hook for row-click navigation returning nodes down to the org with this id; null here, which
     * finishSearch treats as no match.
     */
    protected List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        return null;
    }

    /**
     * Builds the history sub-tree SQL, narrows it to one org id, binds the standard parameters
     * with that id last to match the appended placeholder, then sorts the rows and converts them
     * into search nodes.
     */
    protected List<TreeNode> getHisTreeSearchDynCol(Long searchIdVal, String parentProperty, int queryDateCount, String orderBys) {
        StringBuilder sqlStr = this.getHisSubTreeQuerySql();
        sqlStr.append(" AND A.fid = ? ");
        List<Object> paramList = this.getHisSubTreeQueryParamList(queryDateCount);
        paramList.add(searchIdVal);
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList, "hbp_getAdminOrgHisTreeSearchDynCol");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, orderBys);
        return OrgTreeUtils.buildSearchTreeNodeList(retDynCol, parentProperty);
    }

    /**
     * Cancels the default row click and moves the tree to the row's organization: a loaded node
     * has its ancestors expanded and is focused, an unloaded one is located by id through the
     * search path, and an already focused one only has its ancestors expanded. Finally focus falls
     * back to the root when the focused id is blank or not loaded.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        evt.setCancel(true);
        if (evt.getCurrentListSelectedRow() != null) {
            Long curNodeId = getCurNodeIdByRowClick(evt);
            // A row without an org (null or 0) leaves the tree as it is.
            if (curNodeId == null || curNodeId == 0L) {
                return;
            }
            String orgId = curNodeId.toString();
            String focusNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
            //创建树搜索参数
            OrgTreeSearchParam searchParam = new OrgTreeSearchParam(curNodeId, (ListView) this.getView());
            if (!orgId.equals(focusNodeId)) {
                TreeNode rootNode = this.getTreeModel().getRoot();
                TreeNode treeNode = rootNode.getTreeNode(orgId, 20);
                TreeView treeView = this.getTreeListView().getTreeView();
                if (treeNode != null) {
                    focusNode(treeView, rootNode, treeNode);
                    this.treeListView.getTreeModel().setCurrentNodeId(treeNode.getId());
                } else {
                    searchParam.setTreeView(this.getTreeListView().getTreeView());
                    searchParam.setSearchById(true);
                    searchParam.setClickNode(true);
                    List<TreeNode> treeNodes = getSearchNodesBySearchId(curNodeId);
                    this.searchFromLazyOrgTree(searchParam, treeNodes, true);
                }
            } else {
                Set<String> loopController = Sets.newHashSetWithExpectedSize(16);
                List<String> expendIds = Lists.newArrayListWithCapacity(16);
                OrgTreeUtils.expandParentNode(searchParam, focusNodeId, loopController, expendIds, 0);
            }
            Object currentFocusNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
            //如果树的当前焦点节点为空或不存在，聚焦到根节点
            boolean isFocusRootNode = false;
            TreeNode rootNode = this.getTreeModel().getRoot();
            if (StringUtils.isBlank(currentFocusNodeId)) {
                isFocusRootNode = true;
            } else {
                TreeNode currentNode = OrgTreeUtils.getNode(rootNode, currentFocusNodeId);
                if (currentNode == null) {
                    isFocusRootNode = true;
                } else {
                    // 聚焦树当前节点
                    this.treeListView.getTreeView().focusNode(currentNode);
                    //设置当前树的CurrentNodeId
                    this.treeListView.getTreeModel().setCurrentNodeId(currentNode.getId());
                }
            }
            if (isFocusRootNode) {
                //聚焦根节点
                this.treeListView.getTreeView().focusNode(rootNode);
                //设置当前树的CurrentNodeId
                this.treeListView.getTreeModel().setCurrentNodeId(rootNode.getId());
            }
        }
    }

    /**
     * Expands the ancestors, shows the parent, then focuses the node, so the focused node is
     * visible.
     */
    private void focusNode(TreeView treeView, TreeNode rootNode, TreeNode treeNode) {
        // 展开上级并聚焦节点
        expandParents(treeView, rootNode, treeNode);
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
    }

    /**
     * Recurses from the node up to the loaded ancestor nearest the root and expands on the way
     * back, so outer levels open first; the node itself is updated when its parent is the root or
     * is not loaded.
     */
    private void expandParents(TreeView treeView, TreeNode rootNode, TreeNode node) {
        // 获取父级Id
        String parentId = node.getParentid();
        if (StringUtils.isNotBlank(parentId)) {
            TreeNode p = rootNode.getTreeNode(parentId, 20);
            if (p != null) {
                // 递归上父级展开
                expandParents(treeView, rootNode, p);
                treeView.expand(parentId);
                if (p == rootNode) {
                    treeView.updateNode(node);
                }
            } else {
                treeView.updateNode(node);
            }
        } else {
            treeView.updateNode(node);
        }
    }

    /**
     * Reads the row's primary key, loads that row's list permission property and returns the
     * referenced id; null when the list has no permission key or the row is missing.
     */
    protected Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        String listPermProKey = this.getListPermProKey();
        if (!StringUtils.isEmpty(listPermProKey)) {
            IHRBaseDao bizDao = HRBaseDaoFactory.getInstance(this.getListEntityNumber());
            Long pkId = Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
            DynamicObject dyn = bizDao.queryOne(listPermProKey, pkId);
            if (dyn != null) {
                return dyn.getLong(listPermProKey + ".id");
            }
        }
        return null;
    }

    /**
     * Query date hook; null means today throughout this class.
     */
    protected Date getDateParam() {
        return null;
    }

    /**
     * Enabled rows only, or enabled or disabled rows when show-disabled is on; rebuilt on each
     * call.
     */
    protected QFilter getOrgEnableFilter() {
        orgEnableFilter = new QFilter("enable", "=", "1");
        if (isShowDisable()) {
            QFilter disableFilter = new QFilter("enable", "=", "0");
            orgEnableFilter.or(disableFilter);
        }
        return orgEnableFilter;
    }

    protected QFilter getOrgTreeEnableFilter() {
        return getOrgEnableFilter();
    }

    // 默认初版，若有其他业务筛选，子类再覆盖复写
    protected QFilter getDataStatusAndBSedFilter() {
        // Builds datastatus in the model's list, plus initstatus when set. For a history tree at
        // another date D it adds bsed <= D and bsled >= D and iscurrentversion "0", also setting
        // currentVersionVal to "0"; otherwise it adds iscurrentversion from getCurrentVersionVal.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", orgTreeModel.getDataStatusList());
        if (StringUtils.isNotBlank(orgTreeModel.getInitStatus())) {
            dataStatusFilter.and(new QFilter("initstatus", "=", orgTreeModel.getInitStatus()));
        }
        if (orgTreeModel.isHisTree() && !isCurNowDate()) {
            Date dateParam = getDateParam();
            if (null == dateParam) {
                dateParam = new Date();
            }
            // 历史日期查询非当前版本数据
            currentVersionVal = "0";
            QFilter bsedFilter = new QFilter("bsed", "<=", dateParam);
            QFilter bsledFilter = new QFilter("bsled", ">=", dateParam);
            dataStatusFilter.and(new QFilter("iscurrentversion", "=", getCurrentVersionVal()));
            dataStatusAndBSedFilter = bsedFilter.and(bsledFilter).and(dataStatusFilter);
            return dataStatusAndBSedFilter;
        }
        dataStatusAndBSedFilter = new QFilter("iscurrentversion", "=", getCurrentVersionVal());
        dataStatusAndBSedFilter.and(dataStatusFilter);
        return dataStatusAndBSedFilter;
    }

    /**
     * Restricts to the processor's struct project ids; system preset projects listed in
     * TreeTemplateConstants include disabled rows, all other projects only enabled ones.
     */
    public QFilter getTreeStructProjectFilter() {
        QFilter result = new QFilter("structproject", "in", this.getStructProjectCapable().getStructProjectIdSet());
        // 非系统预置方案只查询启用的数据，否则启用与禁用的数据都查询
        if (!TreeTemplateConstants.SYSTEM_STRUCT_PROJECT.contains(this.getStructProjectCapable().getStructProject().getLong("id"))) {
            result.and(new QFilter("enable", "=", "1"));
        } else {
            result.and(new QFilter("enable", "in", new String[]{"1", "0"}));
        }
        return result;
    }

    protected QFilter hisListDataStatusBSedFilter;

    /**
     * Cached in the field after first use: rows valid on the query date, with effecting or
     * invalidated status and iscurrentversion '0'. A later date change does not rebuild it within
     * this instance.
     */
    protected QFilter getHisListDataStatusBSedFilter() {
        if (hisListDataStatusBSedFilter != null) {
            return hisListDataStatusBSedFilter;
        }
        Date dateParam = this.getDateParam();
        if (null == dateParam) {
            dateParam = new Date();
        }
        QFilter qFilter = new QFilter("bsed", "<=", dateParam).and("bsled", ">=", dateParam).and("datastatus", "in", new String[]{EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()}).and("iscurrentversion", "=", '0');
        hisListDataStatusBSedFilter = qFilter;
        return hisListDataStatusBSedFilter;
    }

    /**
     * Common filter plus the struct project filter when the processor enables struct project
     * codes.
     */
    public QFilter getOrgTreeFilter() {
        QFilter orgTreeFilter = this.getOrgCommonFilter();
        if (this.getStructProjectCapable().enableStructProjectCode()) {
            orgTreeFilter.and(this.getTreeStructProjectFilter());
        }
        return orgTreeFilter;
    }

    /**
     * Common filter without any struct project restriction.
     */
    public QFilter getOrgFilter() {
        return this.getOrgCommonFilter();
    }

    /**
     * Data status and date filter combined with the enable filter; each call builds new filters.
     */
    private QFilter getOrgCommonFilter() {
        QFilter dataStatusAndBSedFilter = this.getDataStatusAndBSedFilter();
        dataStatusAndBSedFilter.and(this.getOrgEnableFilter());
        return dataStatusAndBSedFilter;
    }

    /**
     * Root tree filter: the common filter, the optional business root filter, then the struct
     * project filter when enabled.
     */
    public QFilter getOrgRootTreeFilter() {
        QFilter treeFilter = this.getOrgCommonFilter();
        QFilter bizRootTreeFilter = this.getBizRootTreeFilter();
        if (bizRootTreeFilter != null) {
            treeFilter.and(bizRootTreeFilter);
        }
        // 组织方案
        if (this.getStructProjectCapable().enableStructProjectCode()) {
            treeFilter.and(this.getTreeStructProjectFilter());
        }
        return treeFilter;
    }

    protected QFilter getBizRootTreeFilter() {
        return null;
    }

    protected QFilter getCurTreeBizQFilter() {
        return getTreeCustomFilter();
    }

    /**
     * Resolution order: the page cache entry wins and is parsed again on each call; then the
     * field; then the bizQFilterKey form parameter, which is parsed and stored in the cache. Null
     * when none of them is set.
     */
    private QFilter getTreeCustomFilter() {
        String curTreeBizFilterStr = getPageCache().get("cur_tree_biz_filter");
        if (HRStringUtils.isNotEmpty(curTreeBizFilterStr)) {
            curTreeBizQFilter = QFilter.fromSerializedString(curTreeBizFilterStr);
            return curTreeBizQFilter;
        }
        if (curTreeBizQFilter == null) {
            String qFilterStr = (String) getView().getFormShowParameter().getCustomParam("bizQFilterKey");
            if (!HRStringUtils.isEmpty(qFilterStr)) {
                curTreeBizQFilter = QFilter.fromSerializedString(qFilterStr);
                getPageCache().put("cur_tree_biz_filter", qFilterStr);
            }
        }
        return curTreeBizQFilter;
    }

    /**
     * Filter for current-version child rows: data status and date, enable, and struct project when
     * enabled.
     */
    protected QFilter getCurTreeBizCommonQFilter() {
        QFilter commonTreeFilter = getDataStatusAndBSedFilter().and(getOrgTreeEnableFilter());
        if (this.getStructProjectCapable().enableStructProjectCode()) {
            commonTreeFilter.and(this.getTreeStructProjectFilter());
        }
        return commonTreeFilter;
    }

    /**
     * Resolved once per instance: form parameter first, then page cache, then the popup form's
     * metadata default. The result is written back to the page cache so the popups and later
     * requests see the same value.
     */
    protected boolean isShowDisable() {
        if (isShowDisable != null) {
            return isShowDisable;
        }
        Boolean isShowDisableParam = (Boolean) getView().getFormShowParameter().getCustomParam("chkshowdisable");
        // 参数为空时取缓存，缓存也为空时取元数据默认值
        if (isShowDisableParam == null) {
            String cacheStrShowDisable = getPageCache().get("chkshowdisable");
            if (HRStringUtils.isEmpty(cacheStrShowDisable)) {
                isShowDisable = getDefaultShowDisableValFromMeta();
            } else {
                isShowDisable = Boolean.parseBoolean(cacheStrShowDisable);
            }
        } else {
            isShowDisable = isShowDisableParam;
        }
        getPageCache().put("chkshowdisable", String.valueOf(isShowDisable));
        return isShowDisable;
    }

    /**
     * Reads the default of the chkshowdisable field from the popup's entity metadata; false when
     * the field is missing, and the default must be a Boolean.
     */
    protected boolean getDefaultShowDisableValFromMeta() {
        // 显示禁用 1、需要获取弹出框的FormId 2、根据弹出框FormId获取弹出框meta实例 3、获取checkbox 显示禁用的值
        FormShowParameter formShowParameter = showAdminOrgTreeFilterDialog();
        String formId = formShowParameter.getFormId();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        DynamicProperty chkShowDisableProperty = dataEntityType.getProperty("chkshowdisable");
        return chkShowDisableProperty != null && (Boolean) chkShowDisableProperty.getDefaultValue();
    }

    /**
     * Returns the memoized result, else a copy parsed from the page cache, which is not stored in
     * the field and so is parsed again on each call. Otherwise it computes the base permission,
     * narrows it to the business filter when one exists, promotes it to full permission when the
     * admin root is granted with subs, and caches it as JSON.
     */
    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        if (this.permOrgResultWithSub == null) {
            String orgResultString = getPageCache().get("perm_org_result_withsub");
            if (!HRStringUtils.isEmpty(orgResultString)) {
                return (AuthorizedOrgResultWithSub) SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
            }
            ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
            logger.info(String.format("TreeListTemplateBase.getPermOrgResultWithSub billFormId=:%s", listParameter.getBillFormId()));
            this.permOrgResultWithSub = super.getPermOrgResultWithSub();
            logger.info(String.format("TreeListTemplateBase.getPermOrgResultWithSub permOrgResultWithSub=:%s", SerializationUtils.toJsonString(permOrgResultWithSub)));
            if (this.getTreeCustomFilter() != null) {
                this.permOrgResultWithSub = resetPermOrgResultWithSubWithCustomFilter(this.permOrgResultWithSub, this.getCurTreeBizQFilter());
                logger.info(String.format("TreeListTemplateBase.resetPermOrgResultWithSubWithCustomFilter permOrgResultWithSub=:%s", SerializationUtils.toJsonString(permOrgResultWithSub)));
            }
            this.resetPermOrgResultWitchSub(this.permOrgResultWithSub);
            getPageCache().put("perm_org_result_withsub", SerializationUtils.toJsonString(this.permOrgResultWithSub));
        }
        if (this.permOrgResultWithSub == null) {
            this.permOrgResultWithSub = AuthorizedOrgResultWithSub.allOrg();
        }
        return this.permOrgResultWithSub;
    }

    /**
     * Replaces the grant with exactly the orgs that pass the tree filter, the business filter and
     * the current grant, each without subs and tagged with the current struct project. The
     * structure number is the last 12 characters of the long number, so long numbers must be at
     * least that long.
     */
    private AuthorizedOrgResultWithSub resetPermOrgResultWithSubWithCustomFilter(AuthorizedOrgResultWithSub authorizedOrgResultWithSub, QFilter curTreeBizQFilter) {
        QFilter orgAndSubInPermFilter;
        if (authorizedOrgResultWithSub.isHasAllOrgPerm()) {
            // A condition that always holds, used when every org is permitted.
            orgAndSubInPermFilter = new QFilter("1", "=", 1);
        } else {
            orgAndSubInPermFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(authorizedOrgResultWithSub, this.orgIdProperty);
        }
        DynamicObjectCollection bizCustomFilterOrgCol = HRBaseDaoFactory.getInstance(this.orgTreeModel.getEntityName())
                .queryColl("id, boid, structlongnumber, " + this.orgIdProperty, new QFilter[]{getOrgTreeFilter(), curTreeBizQFilter, orgAndSubInPermFilter}, null);
        long structProjectId = this.getStructProjectCapable().getStructProject().getLong("id");
        AuthorizedOrgResultWithSub newResult = new AuthorizedOrgResultWithSub();
        List<OrgSubInfo> orgSubInfoList = bizCustomFilterOrgCol.stream().map(bizCustomFilterOrg -> {
            OrgSubInfo orgSubInfo = new OrgSubInfo();
            orgSubInfo.setOrgId(bizCustomFilterOrg.getLong(this.orgIdProperty));
            orgSubInfo.setContainsSub(false);
            orgSubInfo.setLongStructNumber(bizCustomFilterOrg.getString("structlongnumber"));
            String SLN = orgSubInfo.getLongStructNumber();
            orgSubInfo.setStructNumber(SLN.substring(SLN.length() - 12));
            // 设置结构id
            orgSubInfo.setStructProjectId(structProjectId);
            return orgSubInfo;
        }).collect(Collectors.toList());
        newResult.setHasAllOrgPerm(false);
        newResult.setHasPermOrgsWithSub(orgSubInfoList);
        return newResult;
    }

    /**
     * Mutates the given result: full permission is set when the admin root org is granted with
     * subs.
     */
    protected void resetPermOrgResultWitchSub(AuthorizedOrgResultWithSub permOrgResultWithSub) {
        if (permOrgResultWithSub.isHasAllOrgPerm()) {
            return;
        }
        for (OrgSubInfo orgSubInfo : permOrgResultWithSub.getHasPermOrgsWithSub()) {
            if (OrgServiceUtil.getAdminRootOrgId() == orgSubInfo.getOrgId().longValue() && orgSubInfo.isContainsSub()) {
                permOrgResultWithSub.setHasAllOrgPerm(true);
                break;
            }
        }
    }

    /**
     * For adminOrg trees, maps each permitted long number to its include-sub flag, keeping the
     * first entry on duplicates. Returns null on that first build when the grant is empty or full;
     * other org types get an empty map.
     */
    public Map<String, Boolean> getOrgSubStructLongNumberPermMap() {
        if (this.orgSubStructLongNumberPermMap == null && "adminOrg".equals(orgType)) {
            this.permOrgResultWithSub = this.getPermOrgResultWithSub();
            List<OrgSubInfo> permOrgWithSub = this.permOrgResultWithSub.getHasPermOrgsWithSub();
            if (ObjectUtils.isEmpty(permOrgWithSub) || this.permOrgResultWithSub.isHasAllOrgPerm()) {
                return null;
            }
            orgSubStructLongNumberPermMap = permOrgWithSub.stream().collect(Collectors.toMap(
                    OrgSubInfo::getLongStructNumber, OrgSubInfo::isContainsSub, (k1, k2) -> k1));
        }
        if (orgSubStructLongNumberPermMap == null) {
            orgSubStructLongNumberPermMap = new HashMap<>();
        }
        return orgSubStructLongNumberPermMap;
    }

    /**
     * Long numbers of the children to show in a history tree: all of them when filtering is off or
     * with full adminOrg permission, the permitted ones otherwise; non-adminOrg trees without full
     * team permission get an empty list.
     */
    private List<String> getHisTreeViewStructNumberFilter(String currentStructLongNumber) {
        List<String> structNumberList = new ArrayList<>(16);
        if (!this.orgTreeModel.isFilterTreePerm()) {
            return getAllPermissionStructNumbers(currentStructLongNumber);
        }
        if ("adminOrg".equals(orgType)) {
            if (this.getPermOrgResultWithSub().isHasAllOrgPerm()) {
                structNumberList = getAllPermissionStructNumbers(currentStructLongNumber);
            } else {
                structNumberList = getHisPermissionTreeViewStructNumbers(this.getPermOrgResultWithSub(), currentStructLongNumber);
            }
        } else if (this.getPermOrgTeamResult().isHasAllOrgPerm()) {
            structNumberList = getAllPermissionStructNumbers(currentStructLongNumber);
        }
        return structNumberList;
    }

    /**
     * Builds the "in" filter on orgStructNumberProperty for child long numbers under the current
     * node. adminOrg uses all numbers or the cached permitted numbers; other types use all numbers
     * with full permission, and otherwise query rows under the current long number for permitted
     * team ids and derive sub numbers from them. Null when that query returns null.
     */
    @ExcludeFromJacocoGeneratedReport
    public QFilter getTreeViewStructNumberFilter(String currentStructLongNumber) {
        QFilter structNumberFilter = null;
        if (!orgTreeModel.isFilterTreePerm()) {
            return new QFilter(orgStructNumberProperty, "in", getAllPermissionStructNumbers(currentStructLongNumber));
        }
        if ("adminOrg".equals(orgType)) {
            if (this.getPermOrgResultWithSub().isHasAllOrgPerm()) {
                structNumberFilter = new QFilter(orgStructNumberProperty, "in", getAllPermissionStructNumbers(currentStructLongNumber));
            } else {
                structNumberFilter = getPermissionTreeViewStructNumbers(this.getPermOrgResultWithSub(), currentStructLongNumber);
            }
        } else {
            if (this.isHasAllOrgPerm()) {
                structNumberFilter = new QFilter(orgStructNumberProperty, "in", getAllPermissionStructNumbers(currentStructLongNumber));
            } else {
                QFilter orgTeamIdFilter = new QFilter("orgteam.id", "in", getPermOrgTeamIdResult());
                // layerCount, when queryTreeNodeWithParent has set it, asks OrgTreeUtils for
                // several levels at once.
                Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
                // 查询指定长编码下的子节点
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
                QFilter longNumberFilter = new QFilter("structlongnumber", "like", currentStructLongNumber + "%");
                DynamicObjectCollection dynCol = serviceHelper.queryOriginalCollection(
                        "structlongnumber", new QFilter[]{orgTeamIdFilter, this.getOrgTreeFilter(), longNumberFilter});
                if (dynCol != null) {
                    List<String> structLongNumbers = new ArrayList<>(16);
                    dynCol.forEach(dyn -> structLongNumbers.add(dyn.getString("structlongnumber")));
                    // 递归获取长编码
                    List<String> subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, false, layerCount);
                    structNumberFilter = new QFilter(orgStructNumberProperty, "in", subStructNumbers);
                }
            }
        }
        return structNumberFilter;
    }

    /**
     * All long numbers come from the field, the page cache or the subclass, in that order, and are
     * cached at both levels; the result is the sub numbers under the current long number, down to
     * layerCount levels.
     */
    private List<String> getAllPermissionStructNumbers(String currentStructLongNumber) {
        logger.info("getAllPermissionStructNumbers, currentStructLongNumber={}", currentStructLongNumber);
        long starTime = System.currentTimeMillis();
        IPageCache pageCache = this.getPageCache();

        if (ObjectUtils.isEmpty(this.allPermLongNumberList)) {
            String structLongNumberStr = pageCache.get("all_struct_long_number");
            if (!StringUtils.isEmpty(structLongNumberStr)) {
                this.allPermLongNumberList = SerializationUtils.fromJsonStringToList(structLongNumberStr, String.class);
                logger.info("getAllPermissionStructNumbers.Serialization,allPermLongNumberList.size={},cost={}", allPermLongNumberList == null ? 0 : allPermLongNumberList.size(), System.currentTimeMillis() - starTime);
            } else {
                this.allPermLongNumberList = this.getAllPermissionStructLongNumbers();
                pageCache.put("all_struct_long_number", SerializationUtils.toJsonString(allPermLongNumberList));
                logger.info("getAllPermissionStructNumbers,allPermLongNumberList.size={},cost={}", allPermLongNumberList.size(), System.currentTimeMillis() - starTime);
            }
        }
        Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
        // 递归获取所有下级的长编码
        List<String> subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, allPermLongNumberList, false, layerCount);
        logger.info("getAllPermissionStructNumbers, subStructNumbers.size={},cost={}", subStructNumbers.size(), System.currentTimeMillis() - starTime);
        return subStructNumbers;
    }

    /**
     * Permitted long numbers, read through the cache, narrowed to sub numbers of the current node.
     */
    private QFilter getPermissionTreeViewStructNumbers(AuthorizedOrgResultWithSub permissionModel, String currentStructLongNumber) {
        // 查询有权限的组织长编码
        List<String> structLongNumbers = this.getStructLongNumberInPermCache(permissionModel);
        Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
        // 递归获取所有下级的长编码
        List<String> subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, false, layerCount);
        return new QFilter(orgStructNumberProperty, "in", subStructNumbers);
    }

    /**
     * Cached under all_struct_long_number_in_perm after the first helper query; that entry is
     * reused until something removes it from the page cache.
     */
    protected List<String> getStructLongNumberInPermCache(AuthorizedOrgResultWithSub permissionModel) {
        IPageCache pageCache = getPageCache();
        List<String> structLongNumbers;
        String structLongNumberInPermStr = pageCache.get("all_struct_long_number_in_perm");
        if (!StringUtils.isEmpty(structLongNumberInPermStr)) {
            structLongNumbers = SerializationUtils.fromJsonStringToList(structLongNumberInPermStr, String.class);
        } else {
            structLongNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(permissionModel, this.getEntityName(), getOrgTreeFilter(), this.orgIdProperty, null);
            pageCache.put("all_struct_long_number_in_perm", SerializationUtils.toJsonString(structLongNumbers));
        }
        return structLongNumbers;
    }

    /**
     * When parentless orgs were cached, sub numbers come from the history-aware helper using the
     * grant and the tree filter; otherwise from the cached permitted long numbers.
     */
    private List<String> getHisPermissionTreeViewStructNumbers(AuthorizedOrgResultWithSub permissionModel, String currentStructLongNumber) {
        // 查询有权限的组织长编码
        List<String> structLongNumbers = this.getStructLongNumberInPermCache(permissionModel);
        Integer layerCount = (Integer) getView().getFormShowParameter().getCustomParam("layerCount");
        // 递归获取所有下级的长编码
        List<String> subStructNumbers;
        String doNotHaveParentCache = getPageCache().get("do_not_have_parent_org_structlongnumber");
        if (doNotHaveParentCache != null) {
            subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumberForHis(currentStructLongNumber, permissionModel, false, layerCount, this.getEntityName(), this.getOrgTreeFilter());
        } else {
            subStructNumbers = OrgTreeUtils.getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, false, layerCount);
        }
        return subStructNumbers;
    }

    /**
     * 懒加载搜索树
     *
     * @param searchParam 树搜索参数
     */
    protected void searchFromLazyOrgTree(OrgTreeSearchParam searchParam) {
        // A new text clears the cached matches and queries again; an empty result ends with a
        // no-result tip. Repeating the same text reuses the cached remaining matches, so each
        // Enter moves to the next one; when they run out finishSearch shows the success notice and
        // resets. isFirstSearch is true only when no previous text was cached.
        if (searchParam != null) {
            // 获取查询text
            String searchText = searchParam.getSearchText();
            boolean isFirstSearch = false;
            if (!StringUtils.isBlank(searchText)) {
                // 缓存中的所有待选节点列表集合
                List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
                IPageCache pageCache = searchParam.getPageCache();
                //如果不是新搜索的条件，则在缓存中取数据
                String oldSearchText = pageCache.get(ORG_OLD_SEARCH_TEXT);
                if (StringUtils.isEmpty(oldSearchText)) {
                    isFirstSearch = true;
                }
                // Stored before the comparison below, so the next call compares against this text.
                pageCache.put(ORG_OLD_SEARCH_TEXT, searchText);
                if (searchText.equals(oldSearchText)) {
                    String searchNodesCache = pageCache.get(ORG_SEARCH_NODE);
                    if (StringUtils.isNotBlank(searchNodesCache)) {
                        treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
                    }
                } else {
                    // 清除缓存
                    pageCache.remove(ORG_SEARCH_NODE);
                    // 根据条件查询所有的节点
                    treeNodes = this.searchTreeNode(searchParam);
                    if (this.finishSearch(searchParam, treeNodes, true)) {
                        return;
                    }
                }
                if (CollectionUtils.isEmpty(treeNodes)) {
                    this.finishSearch(searchParam, treeNodes, false);
                } else {
                    // 如果有查询到的树节点，则展开父节点
                    this.searchFromLazyOrgTree(searchParam, treeNodes, isFirstSearch);
                }
            }
        }
    }

    /**
     * Locates the first match that can be loaded, expands the root, clicks the match for text
     * searches, then checks and focuses it. For text searches the match is consumed and the
     * remainder cached for the next Enter, or cleared when none remain; id searches return without
     * touching the cache. When nothing can be located, finishSearch reports no result only on a
     * first search.
     */
    private void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean isFirstSearch) {
        IPageCache pageCache = searchParam.getPageCache();

        TreeView treeView = this.getTreeListView().getTreeView();
        // 展开搜索节点前，需要清空树节点选中状态
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
        // 获取第一个存在对应节点
        TreeNode node = this.searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, 0);
        if (node == null) {
            this.finishSearch(searchParam, treeNodes, isFirstSearch);
        } else {
            // 展开树节点
            treeView.expand(searchParam.getRootNode().getId());
            if (searchParam.isClickNode() && !searchParam.isSearchById()) {
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
            searchParam.getCheckNodeIds().add(node.getId());
            // 展开搜索节点前，需要清空树节点选中状态
            treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
            // 选中查询的树节点
            treeView.checkNode(node);
            focusNodeAfterSearch(searchParam, node);
            // 若是模糊查询,已定位的树节点从list中删除，若是精确查询的就保留
            if (!searchParam.isSearchById()) {
                if (treeNodes != null && !treeNodes.isEmpty()) {
                    treeNodes.remove(0);
                }
            }
        }
        if (ObjectUtils.isEmpty(treeNodes) && !searchParam.isSearchById()) {
            pageCache.put(ORG_SEARCH_NODE, null);
        } else {

            if (searchParam.isSearchById()) {
                return;
            }
            pageCache.put(ORG_SEARCH_NODE, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /*
     * 处理查询节点的情况
     */
    public boolean finishSearch(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean noResult) {
        // Returns false while matches remain. Otherwise it clears the search cache and returns
        // true: an id search with an empty list does nothing else, while a text search shows a tip
        // when noResult is true or a success notice otherwise, then refocuses the root.
        if (!CollectionUtils.isEmpty(treeNodes)) {
            return false;
        } else {
            searchParam.getPageCache().put(ORG_SEARCH_NODE, "");
            searchParam.getPageCache().remove(ORG_OLD_SEARCH_TEXT);

            if (searchParam.isSearchById()) {
                if (treeNodes == null || treeNodes.size() == 0) {
                    return true;
                }
                orgTreeNodeClick(searchParam);
                if (null != treeNodes.get(0)) {
                    searchParam.getTreeView().checkNode(treeNodes.get(0));
                }
                return true;
            }
            if (noResult) {
                searchParam.getFormView().showTipNotification(BaseMessage.getMessage("M00030"));
            } else {
                searchParam.getFormView().showSuccessNotification(BaseMessage.getMessage("M00029"));
            }
            orgTreeNodeClick(searchParam);
            return true;
        }
    }

    /**
     * A pending treeConditionChanged flag rebuilds the whole tree instead of handling the click.
     * Otherwise a loaded node without children has them added through the base loader, and a click
     * on an unloaded node resets the current node to the root.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // 点击节点时加载未加载的下级
        String currentNodeId = treeNodeEvent.getNodeId().toString();
        TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 20);
        String treeConditionChanged = getView().getPageCache().get("treeConditionChanged");
        if (HRStringUtils.equals(treeConditionChanged, "true")) {
            getView().getPageCache().remove("treeConditionChanged");
            this.rebuildTreeNode();
            return;
        }
        if (null != currentNode) {
            List<TreeNode> children = currentNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                if (null == children) {
                    children = Lists.newArrayListWithCapacity(0);
                }
                this.addChildNodeWrap(currentNodeId, children);
            }
        } else {
            // 节点不存在时，将当前节点设为根节点
            this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
        }
    }

    /**
     * Children for one parent: rows, then string maps, then TreeNodes.
     */
    @Override
    protected List<TreeNode> getChildNodesWrap(String entityName, String parentId) {
        List<Map<String, String>> treeView = this.getTreeViewByParentId(entityName, parentId);
        return this.buildTreeChildNodes(treeView);
    }

    /**
     * Walks the match list head first. If the match's parent is loaded and contains it, its
     * ancestors are expanded root first (expendIds is gathered upward, hence the reverse loop);
     * otherwise queryTreeNodeWithParent loads the missing levels. If the match is still absent, it
     * and every listed match under its long number plus "!" are dropped and the next one is tried.
     * Null when the list is empty, its head is null, or the count exceeds 20.
     */
    private TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, int recursionCount) {
        if (!CollectionUtils.isEmpty(treeNodes) && recursionCount <= 20) {
            TreeNode node = treeNodes.get(0);
            if (node == null) {
                return null;
            }
            String parentId = node.getParentid();
            TreeNode parentNode = OrgTreeUtils.getNode(searchParam.getRootNode(), parentId);
            if (OrgTreeUtils.isChildNode(parentNode, node)) {
                Set<String> loopController = Sets.newHashSetWithExpectedSize(16);
                List<String> expendIds = Lists.newArrayListWithCapacity(16);
                OrgTreeUtils.expandParentNode(searchParam, parentId, loopController, expendIds, 0);
                for (int i = expendIds.size() - 1; i >= 0; i--) {
                    searchParam.getTreeView().expand(expendIds.get(i));
                }
            } else {
                this.queryTreeNodeWithParent(searchParam, node);
            }
            node = OrgTreeUtils.getNode(searchParam.getRootNode(), node.getId());
            if (node == null) {
                TreeNode removeNode = treeNodes.remove(0);
                String subNodeLongNumber = removeNode.getLongNumber() + "!";
                List<TreeNode> removeSubNodes = Lists.newArrayList();
                // 移除该节点下级的树节点
                for (TreeNode subNode : treeNodes) {
                    if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
                        removeSubNodes.add(subNode);
                    }
                }
                treeNodes.removeAll(removeSubNodes);
                return this.searchExistsNodeFromLazyOrgTree(searchParam, treeNodes, recursionCount);
            } else {
                return node;
            }
        }
        return null;
    }

    /**
     * Works out the ancestor to load from and how many levels. Under the virtual node "999999999"
     * it starts at the first segment: "A!B!C" gives "A" with 2 layers. Otherwise it extends the
     * current node's long number by one segment of the match's long number, keeps that segment,
     * and counts the remaining levels by the constant segment length; it stops when the current
     * node has no long number. The count goes into the layerCount form parameter before the
     * subclass query runs.
     */
    private void queryTreeNodeWithParent(OrgTreeSearchParam searchParam, TreeNode node) {
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        TreeNode curTreeNode = OrgTreeUtils.getNode(this.getTreeModel().getRoot(), currentNodeId.toString());
        String structLongNumber = node.getLongNumber();
        int layerCount;
        String notLoadParentLongNumber;
        if (StringUtils.equals("999999999", currentNodeId.toString())) {
            String[] splitedStructLongNumber = structLongNumber.split("!");
            layerCount = splitedStructLongNumber.length - 1;
            notLoadParentLongNumber = splitedStructLongNumber[0];
        } else {
            if (curTreeNode == null || HRStringUtils.isEmpty(curTreeNode.getLongNumber())) {
                return;
            }
            int nextLongNumberLength = Math.min(structLongNumber.length(), (curTreeNode.getLongNumber()).length() + TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH);
            String newParentStructLongNumber = structLongNumber.substring(0, nextLongNumberLength);
            notLoadParentLongNumber = newParentStructLongNumber.substring(newParentStructLongNumber.lastIndexOf((int) ('!')) + 1);
            layerCount = (structLongNumber.length() - newParentStructLongNumber.length()) / TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH;
        }
        List<String> structNumbers = new ArrayList<>();
        structNumbers.add(notLoadParentLongNumber);
        this.getView().getFormShowParameter().setCustomParam("layerCount", layerCount);
        this.queryTreeNodeChildrenByStructNumbers(searchParam, structNumbers, node);
    }

    /*
     * 获取当前版本标记：历史日期为0，否则为1
     */
    public String getCurrentVersionVal() {
        // Memoized; whichever of this method and getDataStatusAndBSedFilter sets the value first
        // decides it for this instance.
        if (currentVersionVal != null) {
            return currentVersionVal;
        }
        if (orgTreeModel.isHisTree() && !isCurNowDate()) {
            currentVersionVal = "0";
        } else {
            currentVersionVal = "1";
        }
        return currentVersionVal;
    }

    /**
     * Builds a node from a child map; a blank id returns a node with only the parent set. The boid
     * becomes the node data, isleaf "1" marks a leaf, and the icon hook runs before the text is
     * set and the enable hook after it.
     */
    @Override
    protected TreeNode genTreeNodeWrap(Map<String, String> map) {
        TreeNode node = new TreeNode();
        node.setParentid(map.get("parent"));
        String nodeId = map.get("id");
        if (StringUtils.isBlank(nodeId)) {
            return node;
        }
        node.setId(nodeId);
        this.treeNodeIcon(node, map);
        node.setText(map.get("name"));
        // 根据启用状态重设节点名称
        this.resetOrgNameByEnableInfo(node, map);
        node.setLongNumber(map.get("longnumber"));
        boolean isLeaf = ("1".equals(map.get("isleaf")));
        node.setLeaf(isLeaf);
        node.setData(map.get("boid"));
        return node;
    }

    /**
     * Hooks for business ids and for direct-sub-org behaviour; null and false here.
     */
    protected List<Long> getAllOrgBoIdList() {
        return null;
    }

    protected boolean isDefDirectlySubOrg() {
        return false;
    }

    /**
     * Current-version id of the row with this business id under the data-status and enable filters
     * on the main entity; null when none matches.
     */
    protected Long getCurOrgIdByBoId(Long boId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.orgTreeModel.getMainEntityName());
        QFilter boIdFilter = new QFilter("boid", "=", boId);
        DynamicObject dynamicObject = serviceHelper.queryOne("id", new QFilter[]{boIdFilter, getDataStatusAndBSedFilter(), getOrgEnableFilter()});
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getLong("id");
    }

    /*
     * 构建历史树查询SQL
     */
    public StringBuilder getHisSubTreeQuerySql() {
        // Order: select/from, common WHERE, optional subclass WHERE, business WHERE, custom
        // parameter, then an enable clause unless disabled orgs are shown. The bind list from
        // getHisSubTreeQueryParamList must follow the same placeholder order.
        StringBuilder sqlSb = new StringBuilder(hisSubFiledFromSql);
        sqlSb.append(hisSubWhereCommonSql);
        StringBuilder hisOtherWhereSql = this.getHisOtherWhereSql();
        if (null != hisOtherWhereSql) {
            sqlSb.append(hisOtherWhereSql);
        }
        sqlSb.append(hisSubWhereBizSql);
        buildCustomSql(sqlSb);
        if (!isShowDisable()) {
            sqlSb.append(" AND A.FENABLE = '1' ");
        }
        return sqlSb;
    }

    /**
     * Appends the hisBizQFilterKey form parameter as a parenthesised AND clause when non-empty; it
     * is inserted as SQL text, not as a bound value.
     */
    private void buildCustomSql(StringBuilder sqlSb) {
        String sqlStr = (String) getView().getFormShowParameter().getCustomParam("hisBizQFilterKey");
        logger.info(String.format("TreeListTemplateBase_hisBizQFilterKey: param is %s", sqlStr));
        if (!HRStringUtils.isEmpty(sqlStr)) {
            sqlSb.append(" AND ( ").append(sqlStr).append(") ");
        }
    }

    /**
     * Bind values in placeholder order: the current language first, then any subclass parameters,
     * then the query date added as OrgTreeUtils decides from queryDateCount; a null date means
     * today.
     */
    public List<Object> getHisSubTreeQueryParamList(int queryDateCount) {
        Date dateParam = this.getDateParam();
        if (dateParam == null) {
            dateParam = new Date();
        }
        List<Object> paramList = new ArrayList<>();
        paramList.add(RequestContext.get().getLang().toString());
        // 其他查询参数，由子类实现
        this.setOtherWhereParams(paramList);
        OrgTreeUtils.setParamQueryDate(dateParam, paramList, queryDateCount);
        return paramList;
    }

    /**
     * Hooks for extra bind values and extra WHERE text of the history query; empty here.
     */
    protected void setOtherWhereParams(List<Object> paramList) {
    }

    protected void setStructProjectSqlParam(List<Object> paramList) {
    }

    protected StringBuilder getHisOtherWhereSql() {
        return null;
    }

    /**
     * Returns the subclass ordering when non-empty and also stores it; otherwise the stored value,
     * structlongnumber by default.
     */
    public String getSubTreeOrderBys() {
        String treeOrderBys = getTreeOrderBys();
        if (!StringUtils.isEmpty(treeOrderBys)) {
            subTreeOrderBys = treeOrderBys;
        }
        return subTreeOrderBys;
    }

    public void setSubTreeOrderBys(String subTreeOrderBys) {
        this.subTreeOrderBys = subTreeOrderBys;
    }

    protected String getTreeOrderBys() {
        return null;
    }

    /*
     * 查询日期下存在无上级组织时的虚拟父节点
     */
    protected TreeNode parentVirtualNode(String parentNodeId) {
        // Virtual parent for orgs without a parent at the date: id "999999999" under the given
        // parent, not a leaf, with an empty child list; getTreeViewCollection recognises this id
        // and loads the parentless orgs under it.
        TreeNode treeNode = new TreeNode();
        treeNode.setId("999999999");
        treeNode.setText(ResManager.loadKDString("当前日期无父节点。", "TreeListTemplateBase_3", "hrmp-hbp-formplugin", new Object[0]));
        treeNode.setParentid(parentNodeId);
        treeNode.setLeaf(Boolean.FALSE);
        treeNode.setChildren(new ArrayList<>());
        return treeNode;
    }

    /**
     * Leaf placeholder "-1" shown when no data exists at the date; refreshNode and
     * getTreeViewCollection give it no children.
     */
    protected TreeNode noDataVirtualNode() {
        TreeNode treeNode = new TreeNode();
        treeNode.setId("-1");
        treeNode.setText(ResManager.loadKDString("当前日期无数据。", "TreeListTemplateBase_2", "hrmp-hbp-formplugin", new Object[0]));
        treeNode.setParentid("");
        treeNode.setLeaf(Boolean.TRUE);
        return treeNode;
    }

    /**
     * Leaf placeholder "-3" for a user with no permitted data.
     */
    protected TreeNode noPermDataVirtualNode() {
        TreeNode treeNode = new TreeNode();
        treeNode.setId("-3");
        treeNode.setText(ResManager.loadKDString("暂无数据", "TreeListTemplateBase_5", "hrmp-hbp-formplugin", new Object[0]));
        treeNode.setParentid("");
        treeNode.setLeaf(Boolean.TRUE);
        return treeNode;
    }

    /**
     * Memoizes queryConditionalOrgAndCache for this instance, so its cache writes happen only on
     * the first call.
     */
    protected boolean isAllOrgDoNotHaveParentAtSearchDate() {
        if (conditionalOrgAndCacheResult != null) {
            return conditionalOrgAndCacheResult;
        }
        conditionalOrgAndCacheResult = this.queryConditionalOrgAndCache();
        return conditionalOrgAndCacheResult;
    }

    /**
     * Splits rows into parentless ones (parent 0 and not root) and the rest. Rows whose top
     * segment is a parentless org are dropped; any other row clears the flag. The remaining rows
     * get a common prefix cached under common_prefix_struct_long_number, or, with none, their top
     * segments join the parentless set and no_common_parent is cached. Example: X parentless, X!Y
     * and Z!W with parents, so X!Y is dropped, the flag is false and the prefix of Z!W is cached.
     */
    private boolean parseDoNotHaveParentOrgAndCache(DynamicObject[] dynamicObjects) {
        Set<String> doNotHaveParentOrgStructLongNumbers = Sets.newHashSetWithExpectedSize(4);
        List<String> haveParentOrgStructLongNumbers = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        List<Long> allConditionalOrgIds = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long orgId = dynamicObject.getLong("id");
            allConditionalOrgIds.add(orgId);
            String structLongNumber = dynamicObject.getString("structlongnumber");
            long parentId = dynamicObject.getLong("parent");
            if (parentId == 0L && !dynamicObject.getBoolean("isroot")) {
                doNotHaveParentOrgStructLongNumbers.add(structLongNumber);
            } else {
                haveParentOrgStructLongNumbers.add(structLongNumber);
            }
        }
        boolean flag = true;
        if (!CollectionUtils.isEmpty(haveParentOrgStructLongNumbers)) {
            // 移除顶级编码属于无上级组织的数据
            for (Iterator<String> iterator = haveParentOrgStructLongNumbers.iterator(); iterator.hasNext(); ) {
                String structLongNumber = iterator.next();
                if (!doNotHaveParentOrgStructLongNumbers.contains(structLongNumber.split("!")[0])) {
                    flag = false;
                } else {
                    iterator.remove();
                }
            }
            if (!flag && !CollectionUtils.isEmpty(haveParentOrgStructLongNumbers)) {
                String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(haveParentOrgStructLongNumbers);
                if (StringUtils.isEmpty(commonPrefixStructLongNumber)) {
                    haveParentOrgStructLongNumbers.forEach(structLongNumber -> doNotHaveParentOrgStructLongNumbers.add(structLongNumber.split("!")[0]));
                    commonPrefixStructLongNumber = "no_common_parent";
                }
                this.getPageCache().put("common_prefix_struct_long_number", commonPrefixStructLongNumber);
            }
        }
        // The parentless set is written only when non-empty, and its presence is what refreshNode
        // and getHisPermissionTreeViewStructNumbers check.
        IPageCache pageCache = this.getView().getPageCache();
        if (doNotHaveParentOrgStructLongNumbers.size() > 0) {
            pageCache.put("do_not_have_parent_org_structlongnumber", SerializationUtils.toJsonString(doNotHaveParentOrgStructLongNumbers));
            logger.info(String.format("do_not_have_parent_org_structlongnumber: %s", doNotHaveParentOrgStructLongNumbers));
        }
        pageCache.put("all_conditional_org", SerializationUtils.toJsonString(allConditionalOrgIds));
        logger.info(String.format("all_conditional_org: %s", allConditionalOrgIds));
        return flag;
    }

    /**
     * For adminOrg trees limits rows to the permission's long numbers on adminorg.boid; other org
     * types pass a null filter in the array.
     */
    protected DynamicObject[] queryConditionalOrgAtSearchDate() {
        QFilter hisPermFilter = null;
        if ("adminOrg".equals(orgTreeModel.getOrgType())) {
            if (this.dateChgPermResult == null) {
                this.dateChgPermResult = this.getPermOrgResultWithSub();
            }
            if (this.permOrgResultWithSub == null) {
                this.permOrgResultWithSub = this.getPermOrgResultWithSub();
            }
            hisPermFilter = TreeTemplateHelper.getPermStructLongNumberFilter(this.permOrgResultWithSub, "adminorg.boid");
        }
        QFilter treeFilter = this.getOrgTreeFilter();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        return serviceHelper.queryOriginalArray(this.getOrgParentStructLongNumberQueryFields(), new QFilter[]{hisPermFilter, treeFilter});
    }

    /**
     * Turns a grant into a boid filter: orgs granted with subs are expanded through long-number
     * prefix queries, others are added directly. Null for full permission, and a condition that
     * never holds when nothing is granted. Example: A with subs and B without gives the boids of
     * every row under A plus B.
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter getPermFilterForHisTree(AuthorizedOrgResultWithSub permissionModel) {
        if (permissionModel.isHasAllOrgPerm()) {
            return null;
        }
        List<OrgSubInfo> hasPermOrgWithSub = permissionModel.getHasPermOrgsWithSub();
        Set<Long> orgBoIdSet = new HashSet<>(hasPermOrgWithSub.size());
        QFilter structLongNumberFilter = null;
        for (OrgSubInfo subInfo : hasPermOrgWithSub) {
            if (subInfo.isContainsSub()) {
                if (structLongNumberFilter == null) {
                    structLongNumberFilter = new QFilter("structlongnumber", "like", subInfo.getLongStructNumber() + "%");
                } else {
                    structLongNumberFilter.or("structlongnumber", "like", subInfo.getLongStructNumber() + "%");
                }
            } else {
                orgBoIdSet.add(subInfo.getOrgId());
            }
        }
        if (structLongNumberFilter == null && orgBoIdSet.isEmpty()) {
            return new QFilter("1", "!=", 1);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getEntityName());
        if (structLongNumberFilter != null) {
            DynamicObjectCollection dynObjColl = serviceHelper.queryOriginalCollection("adminorg.boid", structLongNumberFilter.toArray());
            orgBoIdSet.addAll(dynObjColl.stream().map(dynObj -> dynObj.getLong("adminorg.boid")).collect(Collectors.toSet()));
        }
        return new QFilter("adminorg.boid", "in", orgBoIdSet);
    }

    /**
     * Does nothing while the root id is empty. Otherwise it gets the root (cached or rebuilt),
     * deletes every node before adding it so no old children remain, sets the model root, then
     * refreshes, focuses and clicks the root so its children and list load.
     */
    protected void rebuildTreeNode() {
        if (StringUtils.isEmpty((String) this.getTreeModel().getRoot().getId())) {
            return;
        }
        TreeNode rootNode = this.getRootNode();
        IListView iListView = (IListView) this.getView();
        ITreeListView adminOrgTreeView = iListView.getTreeListView();
        ITreeModel treeModel = adminOrgTreeView.getTreeModel();
        TreeView treeView = adminOrgTreeView.getTreeView();
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        treeModel.setRoot(rootNode);
        // 展开根节点（刷新非懒加载树）
        TreeNode node = treeModel.refreshNode((String) rootNode.getId());
        if (node != null) {
            treeView.updateNode(node);
            treeView.focusNode(node);
            treeView.treeNodeClick(node.getParentid(), rootNode.getId());
        }
    }

    /**
     * Only history trees are checked; a current tree or no rows give false. Cache entries are
     * written as a side effect.
     */
    private boolean queryConditionalOrgAndCache() {
        if (orgTreeModel.isHisTree()) {
            DynamicObject[] dynamicObjects = queryConditionalOrgAtSearchDate();
            if (ObjectUtils.isEmpty(dynamicObjects)) {
                return false;
            }
            return this.parseDoNotHaveParentOrgAndCache(dynamicObjects);
        }
        return false;
    }

    /**
     * Team ids the user may see; null here, so orgTeam subclasses must override it before team
     * filters are built.
     */
    protected Set<Long> getPermOrgTeamIdResult() {
        return null;
    }

    /**
     * Hooks for team classification and team focus; null here.
     */
    Set<Long> getOrgTeamTreeClassify() {
        return null;
    }

    public List<Long> getOTTreeFocus() {

        return null;
    }

    // F7获取数据权限的属性值
    @Override
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        // Property precedence: custom_parent_f7_prop from the parent form first, then for a filter
        // container the F7 key from the action id or its subclass mapping, else the calling
        // control key.
        String controlKey = listParameter.getCloseCallBack().getControlKey();
        IFormView parentView = HRPermUtil.getParentNoPlugin(this.getView());
        String parentF7Prop = (String) parentView.getFormShowParameter().getCustomParam("custom_parent_f7_prop");
        Control control = this.getControl(controlKey);
        if (!StringUtils.isEmpty(parentF7Prop)) {
            return parentF7Prop;
        } else if (control instanceof FilterContainer) {
            String f7ControlKey = getFilterContainerF7Key(listParameter);
            String filterContainerCustomPermProp = getFilterContainerCustomPermProp(f7ControlKey);
            if (filterContainerCustomPermProp != null) {
                return filterContainerCustomPermProp;
            }
            return f7ControlKey;
        } else {
            return listParameter.getCloseCallBack().getControlKey();
        }
    }

    /**
     * Takes the text after the last "$" up to the last ".", or to the end when there is no dot:
     * "abc$org.id" gives "org", and "x$org" gives "org".
     */
    private String getFilterContainerF7Key(ListShowParameter listParameter) {
        String actionId = listParameter.getCloseCallBack().getActionId();
        int indexOf = actionId.lastIndexOf("$");
        int endIdx = actionId.lastIndexOf(".");
        String f7ControlKey = actionId.substring(indexOf + 1, (endIdx == -1 ? actionId.length() : endIdx));
        logger.info("TreeListTemplateBase.getParentF7PropWrap, f7ControlKey={}", f7ControlKey);
        return f7ControlKey;
    }

    /**
     * Hook mapping a filter-container F7 key to a permission property; null means the key itself
     * is used.
     */
    protected String getFilterContainerCustomPermProp(String prop) {
        return null;
    }


    /**
     * Memoized F7 key: for lookups, the key from a filter container's action id, or else the
     * control key; a non-lookup returns the unset value without caching anything.
     */
    public String getOriginallyF7ProKey() {
        if (HRStringUtils.isEmpty(originallyF7ProKey)) {
            ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
            if (!listParameter.isLookUp()) {
                return originallyF7ProKey;
            }
            String controlKey = listParameter.getCloseCallBack().getControlKey();
            Control control = this.getControl(controlKey);
            String filterContainerF7Key = null;
            if (control instanceof FilterContainer) {
                filterContainerF7Key = this.getFilterContainerF7Key(listParameter);
            }
            originallyF7ProKey = HRStringUtils.isEmpty(filterContainerF7Key) ? controlKey : filterContainerF7Key;
        }
        return originallyF7ProKey;
    }

    /**
     * 判断是否当前版本日期视图
     *
     * @return 是 true
     */
    public boolean isCurNowDate() {
        // No date counts as today. Otherwise dates are compared at day precision, and the result
        // is also stored on the tree model, which resetHisDynVidBySourceId reads.
        Date dateParam = this.getDateParam();
        if (dateParam == null) {
            return true;
        }
        boolean isHisCurNowDate = HRDateTimeUtils.truncateDate(new Date()).equals(HRDateTimeUtils.truncateDate(dateParam));
        orgTreeModel.setCurNowDate(isHisCurNowDate);
        return isHisCurNowDate;
    }

    /**
     * Hook for the permitted struct projects, handed to the processor in setView; null here.
     */
    protected AuthorizedStructResult getPermStructProject() {
        return null;
    }

    /**
     * Replacing the processor after setView leaves the new one unbound to the view and without the
     * key supplier.
     */
    public void setStructProjectCapable(StructProjectCapable structProjectCapable) {
        this.structProjectCapable = structProjectCapable;
    }

    public StructProjectCapable getStructProjectCapable() {
        return structProjectCapable;
    }

    /**
     * Parameter map keyed by hr_dataperm_structprojectid_prop_ followed by the property, holding
     * the current struct project id as a one-item list.
     */
    public Map<String, Object> getStructProjectCustomInParam(String prop) {
        Map<String, Object> map = new HashMap<>();
        map.put("hr_dataperm_structprojectid_prop_" + prop, Collections.singletonList(this.getStructProjectCapable().getStructProject().getLong("id")));
        return map;
    }

    /**
     * Same map plus the query date under both hr_dataperm_bsedtime and hr_dataperm_bsledtime, so
     * the permission range is that single date; both values are null when no date is set.
     */
    public Map<String, Object> getStructProjectCustomInParamWithDate(String prop) {
        Map<String, Object> map = new HashMap<>();
        map.put("hr_dataperm_structprojectid_prop_" + prop, Collections.singletonList(this.getStructProjectCapable().getStructProject().getLong("id")));
        map.put("hr_dataperm_bsedtime", this.getDateParam());
        map.put("hr_dataperm_bsledtime", this.getDateParam());
        return map;
    }
}
