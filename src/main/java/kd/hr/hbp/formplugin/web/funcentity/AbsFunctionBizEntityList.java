/*
 * Builds a tree list of functional business entities, with a tree of business clouds and their
 * applications on the left and a list on the right, both read from one shared cached dataset. The
 * constructor gets the row aliases from the subclass, then reuses or creates a cached dataset for
 * the request language. Tree node ids carry a suffix that marks a node as a cloud or an app.
 * buildTreeListFilter strips that suffix to filter the list, and the search state lives in the
 * page cache.
 */
package kd.hr.hbp.formplugin.web.funcentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.funcentity.FunctionEntityService;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.funcentity.dataprovider.FunctionBizEntityDataProvider;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 *
 * @Description 职能业务实体基类
 */
public abstract class AbsFunctionBizEntityList extends AbstractTreeListPlugin {

    private static final Log LOGGER = LogFactory.getLog(AbsFunctionBizEntityList.class);
    /**
     * Prefix of the shared cache id; the request language name is appended so each language keeps
     * its own cached dataset with localized names.
     */
    private static final String CACHE_DATA_KEY = "FunctionBizEntityList_CACHE_DATA_KEY_";
    /**
     * Cache lifetime in milliseconds: 5 * 60 * 1000 = 300000, five minutes.
     */
    private static final long CACHE_TIME_OUT = 5 * 60 * 1000L;
    private static final String ROOT_NODE_ID = "ROOT_NODE_ID";
    /**
     * Suffixes appended to cloud and app ids to form tree node ids; buildTreeListFilter relies on
     * them to tell the node kinds apart and to recover the raw id.
     */
    private static final String CLOUD_NODE_SUFFIX = "_CLOUD_NODE_SUFFIX";
    private static final String APP_NODE_SUFFIX = "_APP_NODE_SUFFIX";
    // 数据集别名，由子类实现
    private FunctionEntityRowMeta rowMeta;
    // 抽象出业务实体公共数据缓存数据集
    private final CachedDataSet functionEntityCacheDS;

    /**
     * Runs each time the plugin is created. Any failure is logged and not thrown, and the cached
     * dataset field stays null when neither the lookup nor the build produced one.
     */
    public AbsFunctionBizEntityList() {
        CachedDataSet cachedDataSet = null;
        try {
            this.rowMeta = init();

            // The cache id includes the language, so requests in different languages never share
            // one cached dataset.
            String CACHE_DATA_KEY_WITH_MULTI_LANG = CACHE_DATA_KEY + RequestContext.get().getLang().name();
            try {
                // A lookup error is logged and treated like a miss, so the dataset is rebuilt
                // below.
                cachedDataSet = Algo.getCacheDataSet(CACHE_DATA_KEY_WITH_MULTI_LANG);
            } catch (AlgoException exception) {
                LOGGER.error("FunctionBizEntityList_data_cache_error_{}", ExceptionUtils.getStackTrace(exception));
            }
            if (cachedDataSet == null) {
                LOGGER.info("get_new_FunctionBizEntity_data_cache");
                // The query dataset is closed by try-with-resources after cache() has built the
                // cached dataset from it, under the same id and with the five-minute timeout.
                try (DataSet functionEntityDS = FunctionEntityService.getFunctionEntityDS(rowMeta)) {
                    CacheHint hint = new CacheHint();
                    hint.setCacheId(CACHE_DATA_KEY_WITH_MULTI_LANG);
                    hint.setTimeout(CACHE_TIME_OUT);
                    cachedDataSet = functionEntityDS.cache(hint);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityList_init_error_{}", ExceptionUtils.getStackTrace(exception));
        } finally {
            // Closes datasets still open in this thread and assigns the final field on every path,
            // since a final field must be set exactly once even after an exception.
            Algo.closeAllDataSet();
            this.functionEntityCacheDS = cachedDataSet;
        }
    }

    private FunctionEntityRowMeta init() {
        return getRowMeta();
    }

    /**
     * 业务实体数据集的字段别名，由子类设置
     *
     * @return 字段别名
     */
    protected abstract FunctionEntityRowMeta getRowMeta();

    @Override
    public void pageRelease(EventObject eventObject) {
        try {
            super.pageRelease(eventObject);
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityList_pageRelease_error_{}", ExceptionUtils.getStackTrace(exception));
        }
    }

    /**
     * A non-empty LIST_CUSTOM_TITLE_KEY custom parameter in the show parameters replaces the form
     * title after data binding.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String customListTitle = (String) this.getView().getFormShowParameter().getCustomParam("LIST_CUSTOM_TITLE_KEY");
        if (HRStringUtils.isNotEmpty(customListTitle)) {
            this.getView().setFormTitle(new LocaleString(customListTitle));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The same custom title is also applied to the filter container, so both the form and the
        // filter panel show it.
        String customListTitle = (String) this.getView().getFormShowParameter().getCustomParam("LIST_CUSTOM_TITLE_KEY");
        if (HRStringUtils.isNotEmpty(customListTitle)) {
            this.getView().setFormTitle(new LocaleString(customListTitle));
            ((FilterContainer) args.getFilterContainerInitEvent().getSource()).setTitle(new LocaleString(customListTitle));
        }
    }

    @Override
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        super.filterContainerSetFlat(args);
    }

    public void initializeTree(EventObject evt) {
        try {
            initCloudAppTree();
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityList_initializeTree_error_{}", ExceptionUtils.getStackTrace(exception));
        }
    }

    @Override
    public void initTreeToolbar(EventObject evt) {
        try {
            super.initTreeToolbar(evt);
            // Hides the new, edit and delete buttons of the tree toolbar; the nodes come from the
            // cached dataset and are not edited here.
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityList_initTreeToolbar_error_{}",
                ExceptionUtils.getStackTrace(exception));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        try {
            super.beforeCreateListDataProvider(args);
            // Replaces the default provider with one that reads the shared cached dataset through
            // the subclass aliases and the current show parameters.
            args.setListDataProvider(new FunctionBizEntityDataProvider(functionEntityCacheDS, rowMeta, this.getView().getFormShowParameter()));
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityList_beforeCreateListDataProvider_error_{}",
                ExceptionUtils.getStackTrace(exception));
        }
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent event) {
        try {
            // Example: node id 123_APP_NODE_SUFFIX becomes 123 and filters the list on the app id
            // alias, and 45_CLOUD_NODE_SUFFIX filters on the cloud id alias. ROOT_NODE_ID matches
            // neither suffix, so no filter is added.
            String currentNodeId = String.valueOf(event.getNodeId());
            if (currentNodeId.endsWith(APP_NODE_SUFFIX)) {
                currentNodeId = currentNodeId.replace(APP_NODE_SUFFIX, "");
                event.addQFilter(new QFilter(rowMeta.getAppIdAlias(), "=", currentNodeId));
            } else if (currentNodeId.endsWith(CLOUD_NODE_SUFFIX)) {
                currentNodeId = currentNodeId.replace(CLOUD_NODE_SUFFIX, "");
                event.addQFilter(new QFilter(rowMeta.getCloudIdAlias(), "=", currentNodeId));
            }
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityList_buildTreeListFilter_error_{}",
                ExceptionUtils.getStackTrace(exception));
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        super.search(evt);
        try {
            String searchText = evt.getText();
            if (HRStringUtils.isNotEmpty(searchText)) {
                TreeNode rootNode = this.getTreeModel().getRoot();
                IPageCache pageCache = this.getView().getPageCache();
                // Keys are prefixed with the page id so each open page keeps its own search text,
                // match list and position.
                String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
                String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
                String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
                String oldSearchText = pageCache.get(oldSearchTextCacheKey);
                pageCache.put(oldSearchTextCacheKey, searchText);
                String matchNodesCache = pageCache.get(matchNodesCacheKey);
                List<?> treeNodes;
                TreeView treeView = this.getTreeListView().getTreeView();
                // Searching again for the same text, with matches already cached, reuses those
                // matches. Any other text runs a new tree search and resets the position to 0.
                if (searchText.equals(oldSearchText) && HRStringUtils.isNotEmpty(matchNodesCache)) {
                    treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
                } else {
                    treeNodes = rootNode.getTreeNodeListByText(Lists.newLinkedList(), searchText, 10);
                    pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }

                if (((List<?>) treeNodes).isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "WarningSceneTreeListPlugin_0", "", new Object[0]));
                } else {
                    if (HRStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                        // The stored index is the next match to show and wraps at the end. Example
                        // with 3 matches: successive presses show matches 0, 1 and 2 and store 1,
                        // 2 and 3; 3 then equals the size, so the next press shows match 0 again.
                        int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                        if (indexCache == ((List<?>) treeNodes).size()) {
                            indexCache = 0;
                        }

                        focusNode(treeView, (TreeNode) ((List<?>) treeNodes).get(indexCache));
                        ++indexCache;
                        pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                    } else {
                        // Reached only when no index is stored; it shows the first match and
                        // stores 0, so the next press shows the first match again.
                        focusNode(treeView, (TreeNode) ((List<?>) treeNodes).get(0));
                        pageCache.put(searchIndexCacheKey, String.valueOf(0));
                    }
                    pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
                }
            }
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityList_search_error_{}", ExceptionUtils.getStackTrace(exception));
        }
    }

    /**
     * Reveals the node, fires a click on it with its parent id, checks it and gives it focus, so
     * the tree selection follows the search result.
     */
    private void focusNode(TreeView treeView, TreeNode searchTreeNode) {
        treeView.showNode(searchTreeNode.getId());
        treeView.treeNodeClick(searchTreeNode.getParentid(), searchTreeNode.getId());
        treeView.checkNode(searchTreeNode);
        treeView.focusNode(searchTreeNode);
    }

    /**
     * 初始化应用树，树结构：根节点、业务云、应用
     **/
    private void initCloudAppTree() {
        Algo algo = Algo.create("kd.hr.hbp.formplugin.web.funcentity.FunctionBizEntityList");
        try (DataSet cloudAppEntityDS = functionEntityCacheDS.toDataSet(algo, false)) {
            TreeNode root = new TreeNode("", ROOT_NODE_ID, ResManager.loadKDString("业务云", "FunctionBizEntityList_0", "hrmp-hbp-formplugin"));
            // Maps each cloud id to its apps, keyed by app id with the app name as value. Linked
            // maps keep the order in which ids first appear in the rows, and a repeated app id
            // keeps its last name.
            Map<String, Map<String, String>> cloudToAppMap = Maps.newLinkedHashMap();
            for (Row cloudAppEntity : cloudAppEntityDS) {
                String cloudId = cloudAppEntity.getString(rowMeta.getCloudIdAlias());
                Map<String, String> appMap = cloudToAppMap.get(cloudId);
                // A cloud node is added only on the first row for that cloud, so each cloud
                // appears once under the root even when many rows share it.
                if (appMap == null) {
                    String cloudName = cloudAppEntity.getString(rowMeta.getCloudNameAlias());
                    root.addChild(new TreeNode(ROOT_NODE_ID, cloudId + CLOUD_NODE_SUFFIX, cloudName));
                    appMap = Maps.newLinkedHashMap();
                    cloudToAppMap.put(cloudId, appMap);
                }
                String appId = cloudAppEntity.getString(rowMeta.getAppIdAlias());
                String appName = cloudAppEntity.getString(rowMeta.getAppNameAlias());
                appMap.put(appId, appName);
            }

            List<TreeNode> cloudNodes = root.getChildren();
            // Second pass: app nodes are attached once all cloud nodes exist, and each cloud id is
            // recovered by stripping the suffix from the node id.
            for (TreeNode cloudNode : cloudNodes) {
                String cloudId = cloudNode.getId().replace(CLOUD_NODE_SUFFIX, "");
                Map<String, String> appMap = cloudToAppMap.get(cloudId);
                if (appMap != null && !appMap.isEmpty()) {
                    for (Map.Entry<String, String> appEntry : appMap.entrySet()) {
                        cloudNode.addChild(new TreeNode(cloudNode.getId(), appEntry.getKey() + APP_NODE_SUFFIX, appEntry.getValue()));
                    }
                }
            }
            // The root is expanded and made current, so the tree opens with the cloud level
            // visible.
            root.setExpend(true);
            root.setIsOpened(true);
            this.getTreeModel().setRoot(root);
            String rootId = root.getId();
            this.getTreeModel().setCurrentNodeId(rootId);
        }
    }
}
