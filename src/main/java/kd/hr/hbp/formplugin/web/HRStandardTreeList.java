/*
 * Builds a lazily loaded tree list over one entity's rows and works out which organizations the
 * current user may see, caching each permission result in the page cache. On init, the root comes
 * from a subclass hook, then from a query by rootId, and finally from getDefaultRoot. Child rows
 * come from a hook collection or a default query. They are turned into id/name/parent maps and
 * then nested into TreeNodes. isInCludeChild decides whether the default query loads a whole
 * subtree or only direct children, and whether a node click reloads children. The permission
 * methods resolve the entity, permission item and app, then call the hrcs permission services;
 * list filters merge subclass node filters with getPermFilter.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * 通用树形列表基类
 * 
 * 需要子类扩展如下方法：
 * 1）初始化Root节点：getRootDynamicObject或getDefaultRoot
 * 2）返回子节点：getTreeViewCollection
 * 3）构造子节点：genTreeNodeWrap
 * 4）构造TreeListFilter：buildNodeClickFilter
 */
public class HRStandardTreeList extends StandardTreeListPlugin {

	/**
	 * Service and app names passed to HRMServiceHelper.invokeHRMPService by every permission call
	 * in this class.
	 */
	private static final String IHRCS_PERM_SERVICE = "IHRCSBizDataPermissionService";
	private static final String IHRCS_PERMISSION_SERVICE = "IHRCSDataPermissionService";
	private static final String HRCS = "hrcs";
	/**
	 * Page-cache keys; each permission method reads its own key first and writes the JSON result
	 * back, so the service is called at most once per page cache.
	 */
	private static final String PERMORGIDS = "permorgids";
	private static final String CACHE_PERM_ORG_RESULT = "perm_org_result";
	private static final String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";
	private static final String PERMFILTER = "permfilter";
	/**
	 * Public so other code can write the selected structure project ids;
	 * getStructProjectIdsFromCache reads them from the view's page cache.
	 */
	public static final String PAGE_CACHE_TREE_PERM_STRUCTPROJECTIDS = "tree_perm_structprojectids";
	private String entityName; // 单据标识
	/**
	 * Used by getDefaultRootDynamicObject: an all-digit value is queried as a Long id, anything
	 * else as a string. refreshNode also passes it as the parent id when the root is refreshed.
	 */
	private String rootId = "1010"; // 根节点标识
	/**
	 * True makes getDefaultTreeViewCollection load every descendant by long-number prefix and
	 * leaves clicks alone. False loads direct children only and makes treeNodeClick reload a
	 * node's children.
	 */
	private boolean isInCludeChild = true;

	private static final Log LOGGER = LogFactory.getLog(HRStandardTreeList.class);

	@ExcludeFromJacocoGeneratedReport
	public HRStandardTreeList(String entityName) {
		this.entityName = entityName;
	}

	@ExcludeFromJacocoGeneratedReport
	public HRStandardTreeList(String entityName, String rootId) {
		this.entityName = entityName;
		this.rootId = rootId;
	}

	public HRStandardTreeList(String entityName, boolean isInCludeChild) {
		this.entityName = entityName;
		this.isInCludeChild = isInCludeChild;
	}

	public HRStandardTreeList(String entityName, String rootId, boolean isInCludeChild) {
		this.entityName = entityName;
		this.rootId = rootId;
		this.isInCludeChild = isInCludeChild;
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
	}

	/**
	 * Runs when the tree initializes; the built root becomes both the model root and the current
	 * node, so the first list filter applies to the root.
	 */
	public void initializeTree(EventObject e) {
		initHRStandardTree();
	}

	private void initHRStandardTree() {
		TreeNode root = getRootNode();
		getTreeModel().setRoot(root);
		// Selecting the root right after setting it keeps the current node inside the new tree.
		// With getDefaultRoot's blank node this id is the node's unset id.
		getTreeModel().setCurrentNodeId(root.getId());
	}

	/**
	 * Subclass data wins; the default query by rootId runs only when the hook returns null, and a
	 * blank getDefaultRoot node is used only when both give nothing.
	 */
	@SuppressWarnings("unchecked")
	protected TreeNode getRootNode() {
		TreeNode root = new TreeNode();

		DynamicObject rootDy = getRootDynamicObject(); // 扩展
		if (rootDy == null) {
			rootDy = getDefaultRootDynamicObject(); // 默认
		}
		if (rootDy == null) {
			root = getDefaultRoot(); // 扩展和默认都查询不到数据时return
			return root;
		}

		String rootDyId = (String) rootDy.getString("id");
		String rootName = (String) rootDy.getString("name");
		String rootLongNumber = (String) rootDy.getString("longnumber");

		root.setId(rootDyId);
		root.setText(rootName);
		// The root's data slot holds its long number, the same slot genTreeNode fills for child
		// nodes.
		root.setData(rootLongNumber);
		// An empty parent id marks the top of the tree, since no row maps to "".
		root.setParentid("");
		// A non-null empty children list, as genTreeNode gives non-leaf rows, lets the root show
		// as expandable before any child is loaded.
		root.setChildren(new ArrayList<TreeNode>());
		root.setIsOpened(true);

		return root;
	}


	protected TreeNode getDefaultRoot() {
		return new TreeNode();
	}

	/***
	 * 该方法可以被继承的类重写，自定义逻辑。若此方法返回null，会继续调用下一个方法（方法名：getDefaultRootDynamicObject）查询root数据。
	 */
	protected DynamicObject getRootDynamicObject() {
		return null;
	}

	@ExcludeFromJacocoGeneratedReport
	private DynamicObject getDefaultRootDynamicObject() {
		String selectFields = "id, name, longnumber";
		String rootId = getRootId();
		// Whole-string digit check picks the key type: "1010" is queried as 1010L, while "root_a"
		// stays a string. A digit string beyond the Long range makes Long.valueOf throw
		// NumberFormatException.
		if (Pattern.matches("^[0-9]+$", rootId)) {
			return (DynamicObject) HRBaseDaoFactory.getInstance(getEntityName()).queryOne(selectFields,
					Long.valueOf(rootId));
		} else {
			return (DynamicObject) HRBaseDaoFactory.getInstance(getEntityName()).queryOne(selectFields, rootId);
		}
	}

	/**
	 * 子类可重写此方法自定义子节点的获取
	 */
	protected List<TreeNode> getChildNodesWrap(String entityName, String parentId) {
		// Only addChildNode goes through this hook; refreshNode calls getChildNodes directly, so
		// an override here changes click reloads but not refreshes.
		return getChildNodes(entityName, parentId);
	}

	private List<TreeNode> getChildNodes(String entityName, String parentId) {
		List<Map<String, String>> treeView = getTreeViewByParent(entityName, parentId);
		List<TreeNode> list = buildTreeChildNodes(treeView);
		return list;
	}

	/**
	 * Two passes nest a flat batch: nodes are first indexed by id, then each is attached to a
	 * parent found in the same batch. Only nodes whose parent is outside the batch are returned.
	 * Example: rows A(parent P) and B(parent A) give [A] with B under A.
	 */
	protected List<TreeNode> buildTreeChildNodes(List<Map<String, String>> treeView) {
		List<TreeNode> nodes = new ArrayList<TreeNode>(16);
		// A null or empty view, or one whose maps all produced nodes, is handled here; an empty
		// node list returns a new empty list.
		if (treeView != null && treeView.size() > 0) {
			for (Map<String, String> map : treeView) {
				nodes.add(this.genTreeNodeWrap(map));
			}
		}

		List<TreeNode> list = new ArrayList<TreeNode>();
		if (nodes.size() < 1) {
			return list;
		}

		// Keyed by id, so with duplicate ids the later node wins the lookup, though both are still
		// placed in the loop below.
		Map<String, TreeNode> dctItems = new HashMap<String, TreeNode>(nodes.size());
		for (TreeNode node : nodes) {
			dctItems.put(node.getId(), node);
		}

		for (TreeNode node : nodes) {
			TreeNode parentNode = (TreeNode) dctItems.get(node.getParentid());
			if (parentNode != null) {
				// A leaf node has no children list, so one is created before the first child is
				// appended to it.
				if (parentNode.getChildren() == null) {
					parentNode.addChildren(new ArrayList<>());
				}
				parentNode.getChildren().add(node);
			} else {
				list.add(node);
			}
			// Called for every node after it is placed, whether it went under a parent or into the
			// returned list.
			setLazyNodeLeafChildren(node);
		}
		return list;
	}

	/**
	 * 子类可重写，用于懒加载时为节点设置子节点
	 * 
	 * @param node
	 */
	protected void setLazyNodeLeafChildren(TreeNode node) {

	}

	protected List<Map<String, String>> getTreeViewByParentId(String entityName, String parentId) {
		return null;
	}


	/**
	 * Prefers the subclass collection and falls back to the default query only when the hook
	 * returns null. An empty result from either gives an empty list without reading entity
	 * metadata.
	 */
	private List<Map<String, String>> getTreeViewByParent(String entityName, String parentId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		DynamicObjectCollection dyColl = (DynamicObjectCollection) getTreeViewCollection(entityName, parentId);
		if (dyColl == null) {
			dyColl = (DynamicObjectCollection) getDefaultTreeViewCollection(entityName, parentId);
		}
		if (dyColl == null || dyColl.size() == 0) {
			return list;
		}
		
		// The parent column is picked from the entity's fields: parentorg first, then
		// parentorgteam, otherwise parent. An empty entityName keeps parent.
		String parent = "parent";
		if(!HRStringUtils.isEmpty(entityName)) {
			Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityName).getAllFields();
			if(allFields.containsKey("parentorg")) {
				parent = "parentorg"; 
			} else if(allFields.containsKey("parentorgteam")) {
				parent = "parentorgteam";
			}
		}

		for (DynamicObject dy : dyColl) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", dy.getString("id"));
			map.put("name", dy.getString("name"));
			// Whatever column was read, it is stored under "parent", the key genTreeNode reads.
			map.put("parent", dy.getString(parent));
			// Stored as "1" or "0" because genTreeNode gives a children list only to "0".
			map.put("isleaf", dy.getBoolean("isleaf") ? "1" :"0");
			// longnumber is optional here, so a hook collection without it still works; the node's
			// data is then null.
			if (dy.containsProperty("longnumber")) {
				map.put("longnumber", dy.getString("longnumber"));
			}
			list.add(map);
		}
		return list;
	}

	protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
		return null;
	}

	/**
	 * Builds the child query for parentId and returns null when, in include-child mode, the parent
	 * row is not found.
	 */
	@SuppressWarnings("unchecked")
	@ExcludeFromJacocoGeneratedReport
	private DynamicObjectCollection getDefaultTreeViewCollection(String entityName, String parentId) {
		QFilter filter = null;

		if (this.isInCludeChild) {
			// The parent's long number is the prefix every descendant shares.
			DynamicObject parentDy = (DynamicObject) HRBaseDaoFactory.getInstance(entityName).queryOne("longnumber",
					parentId);
			if (parentDy == null) {
				return null;
			}

			String parentLongNumber = (String) parentDy.get("longnumber");
			IDataEntityProperty parentProp = EntityMetadataCache.getDataEntityType(entityName).getAllFields().get("parent");
			String dlm = parentProp instanceof ParentBasedataProp ? ((ParentBasedataProp) parentProp).getLongNumberDLM() : ".";
			filter = new QFilter("longnumber", "like", parentLongNumber + dlm + "%");
		} else {
			// Direct-children mode compares the parent column, converting numeric ids to Long
			// first.
			filter = new QFilter("parent", "=", this.convertObj(parentId));
		}

		// Drops the parent row itself.
		QFilter parentFilter = new QFilter("id", "!=", parentId);
		filter = filter.and(parentFilter);

		QFilter[] filters = new QFilter[] { filter };
		String selectFields = "id, name, parent, isleaf, longnumber";
		// Rows are ordered by sortcode, then long number, and that order carries into the child
		// node lists.
		DynamicObjectCollection dyColl = (DynamicObjectCollection) HRBaseDaoFactory.getInstance(entityName)
				.queryColl(selectFields, filters, "sortcode,longnumber");

		return dyColl;
	}

	/**
	 * "12" becomes 12L. Non-numeric text and null make Long.valueOf throw; the exception is
	 * swallowed and the input is returned as is.
	 */
	private Object convertObj(String value) {
		try {
			return Long.valueOf(value);
		} catch (Exception e) {
		}
		return value;
	}


	protected TreeNode genTreeNodeWrap(Map<String, String> map) {
		return this.genTreeNode(map);
	}

	/**
	 * Fills a node step by step and returns early. An empty id gives a node with only a parent id;
	 * an empty name gives one without text, long number or children list.
	 */
	private TreeNode genTreeNode(Map<String, String> map) {
		TreeNode node = new TreeNode();
		String parentId = (String) map.get("parent");
		node.setParentid(parentId);

		String nodeId = (String) map.get("id");
		if (HRStringUtils.isEmpty(nodeId)) {
			return node;
		}
		node.setId(nodeId);

		String nodeName = (String) map.get("name");
		if (HRStringUtils.isEmpty(nodeName)) {
			return node;
		}
		node.setText(nodeName);

		String longNumber = (String) map.get("longnumber");
		node.setData(longNumber);

		String isLeaf = (String) map.get("isleaf");
		// Only rows flagged "0" get an empty children list; leaf rows keep none, which
		// treeNodeClick relies on to skip them.
		if ("0".equals(isLeaf)) {
			List<TreeNode> list = new ArrayList<TreeNode>();
			node.setChildren(list);
		}
		return node;
	}


	/**
	 * Loads the refreshed node's children and hands them to the event. For the root the query uses
	 * the configured rootId, not the event's node id.
	 */
	public void refreshNode(RefreshNodeEvent refreshNodeEvent) {
		List<TreeNode> childNodes = new ArrayList<>();
		String nodeId = refreshNodeEvent.getNodeId().toString();
		TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 15);

		if (getTreeModel().getRoot().getId().equals(nodeId)) {
			childNodes = getChildNodes(getEntityName(), getRootId());
		} else {
			childNodes = getChildNodes(getEntityName(), nodeId);
			// Only a non-root node with at least one child is marked open.
			if (childNodes.size() > 0) {
				node.setIsOpened(true);
			}
		}
		refreshNodeEvent.setChildNodes(childNodes);
	}


	/**
	 * Acts only in direct-children mode, and only on nodes that already hold a children list,
	 * which genTreeNode gives to non-leaf rows.
	 */
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		if (!this.isInCludeChild) {
			String currentNodeId = treeNodeEvent.getNodeId().toString();
			TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId, 15);
			if (currentNode != null) {
				List<TreeNode> children = currentNode.getChildren();
				if (children != null) {
					// 添加子节点
					addChildNode(currentNodeId, children);
				}
			}
		}
	}

	protected void addChildNodeWrap(String currentNodeId, List<TreeNode> children) {
		this.addChildNode(currentNodeId, children);
	}

	/**
	 * 删除当前节点下已有的子节点，再重新加载子节点
	 */
	private void addChildNode(String currentNodeId, List<TreeNode> children) {
		int maxDepth = children.size();
		List<String> childIdList = new ArrayList<String>(maxDepth);
		for (int i = maxDepth - 1; i >= 0; i--) {
			TreeNode childNode = (TreeNode) children.get(i);
			this.treeListView.getTreeView().deleteNode(childNode.getId());
			childIdList.add(childNode.getId());
		}
		// The model delete is skipped when there were no children, so a first expansion only adds
		// nodes.
		if (maxDepth > 0) {
			TreeListModel treeListModel = (TreeListModel) this.getTreeModel();
			treeListModel.deleteNodes(childIdList, true);
		}

		// New children are fetched through the overridable hook, added to the view, and registered
		// in the model under this node only when any exist.
		List<TreeNode> childNodes = getChildNodesWrap(getEntityName(), currentNodeId);
		treeListView.getTreeView().addNodes(childNodes);
		if (childNodes.size() > 0) {
			TreeListModel treeListModel = (TreeListModel) this.getTreeModel();
			treeListModel.addNodes(currentNodeId, childNodes);
		}
	}

	/**
	 * 树形列表点击后构造列表过滤条件
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
		QFilter filter = this.buildNodeClickFilter(buildTreeListFilterEvent);
		QFilter permFiter = getPermFilter();
		if (filter != null) {
			filter.and(permFiter);
			buildTreeListFilterEvent.addQFilter(filter);
			buildTreeListFilterEvent.setCancel(true);
		} else if (permFiter != null) {
			buildTreeListFilterEvent.addQFilter(permFiter);
			buildTreeListFilterEvent.setCancel(true);
		}
	}

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		setFilterEvent.getQFilters().add(getPermFilter());
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

	}

	/**
	 * 获取有权限的管理员组织ID列表，结果缓存在页面缓存中
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@ExcludeFromJacocoGeneratedReport
	protected List<Long> getPermOrgs() {
		List<Long> orgIds = new ArrayList<>(16);
		Long.valueOf(RequestContext.get().getUserId());

		// Any cached non-empty string is trusted, including "[]", so an empty permission list is
		// also reused.
		String orgIdsString = this.getPageCache().get(PERMORGIDS);
		if (!HRStringUtils.isEmpty(orgIdsString)) {
			orgIds = SerializationUtils.fromJsonStringToList(orgIdsString, Long.class);
			return orgIds;
		}

		AuthorizedOrgResult orgResult = getPermOrgResult();
		// Without all-org permission the granted ids are used. With it, the full admin-org list is
		// fetched, passing isAdminOrgFilterEnable.
		if (!orgResult.isHasAllOrgPerm()) {
			orgIds = orgResult.getHasPermOrgs();
		} else {
			orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getAllAdminOrgs",
					new Object[] { this.isAdminOrgFilterEnable() });
		}

		this.getPageCache().put(PERMORGIDS, SerializationUtils.toJsonString(orgIds));

		return orgIds;
	}

	/**
	 * 调用权限接口，获取管理员组织ID列表，及展示组织列表是否包含全部权限标记
	 */
	@ExcludeFromJacocoGeneratedReport
	protected AuthorizedOrgResult getPermOrgResult() {
		// Flow shared by the three permission methods: check the cache, resolve entity and
		// permission item, resolve the app, maybe short-circuit on ignored data rules, call the
		// service, then cache the result.
		Long userId = RequestContext.get().getCurrUserId();
		// 页面缓存中已有结果时直接返回
		String orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT);
		if (!HRStringUtils.isEmpty(orgResultString)) {
			return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResult.class);
		}

		// 根据单据id，业务流程id，权限项id，从权限接口中获取组织id和是否含有全部
		ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String permEntityId = listParameter.getBillFormId();
		String permItemId = "47150e89000000ac"; // 查询

		boolean isF7 = listParameter.isLookUp();
		// In lookup (F7) mode the parent page's entity and permission item are used, so the result
		// follows the page that opened the lookup.
		if (isF7) {
			permEntityId = HRPermUtil.getF7ParentEntityId(this.getView()); // 使用父页面entityId进行权限过滤
			permItemId = HRPermUtil.getF7ParentPermItemId(this.getView());
		}
		// Resolved to a data entity number before the app id and property lookups, which take that
		// number.
		permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
		String appId = this.getAppIdWithDealThirdApp(listParameter, permEntityId);

		// 检查是否配置可设置过滤
		if (this.isCheckIgnoreConfig()) {
			boolean isIgnoreDataRule = (Boolean) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"isIgnoreEntityDataRule", new Object[] { appId, permEntityId });
			if (isIgnoreDataRule) {
				AuthorizedOrgResult permResult = AuthorizedOrgResult.allOrg();
				this.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(permResult));
				return permResult;
			}
		}

		AuthorizedOrgResult permResult;
		if (isF7) {
			// The property configured per entity wins; otherwise the lookup uses the calling
			// control's key and the list uses getListPermProKey. The chosen property also names
			// the structure-project parameter.
			String propByEntity = getPropByEntity(permEntityId);
			String parentF7Prop = HRStringUtils.isNotEmpty(propByEntity) ? propByEntity
					: this.getParentF7Prop(listParameter);
			permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"getUserAdminOrgsF7", new Object[] { userId, appId, permEntityId, permItemId, parentF7Prop,
							getStructProjectCustomInParam(parentF7Prop) });
		} else {
			String propByEntity = getPropByEntity(permEntityId);// 单据权限属性关联配置
			String listPermProKey = HRStringUtils.isNotEmpty(propByEntity) ? propByEntity : this.getListPermProKey();// 界面参数配置
			permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"getUserAdminOrgs", new Object[] { userId, appId, permEntityId, permItemId, listPermProKey,
							getStructProjectCustomInParam(listPermProKey) });

		}

		this.getPageCache().put(CACHE_PERM_ORG_RESULT, SerializationUtils.toJsonString(permResult));
		return permResult;
	}

	/**
	 * 调用权限接口，获取管理员组织团队ID列表，及展示组织列表是否包含全部权限标记
	 */
	protected AuthorizedOrgTeamResult getPermOrgTeamResult() {
		// Same flow as getPermOrgResult, but it uses its own literal cache key, calls the org-team
		// service methods, and passes no structure-project parameter.
		Long userId = RequestContext.get().getCurrUserId();
		// 页面缓存中已有结果时直接返回
		String orgResultString = this.getPageCache().get("CACHE_PERM_ORG_TEAM_RESULT");
		if (!HRStringUtils.isEmpty(orgResultString)) {
			return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgTeamResult.class);
		}

		// 根据单据id，业务流程id，权限项id，从权限接口中获取组织id和是否含有全部
		ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String permEntityId = listParameter.getBillFormId();
		String permItemId = "47150e89000000ac"; // 查询

		boolean isF7 = listParameter.isLookUp();
		if (isF7) {
			permEntityId = HRPermUtil.getF7ParentEntityId(this.getView()); // 使用父页面entityId进行权限过滤
			permItemId = HRPermUtil.getF7ParentPermItemId(this.getView());
		}
		permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
		String appId = this.getAppIdWithDealThirdApp(listParameter, permEntityId);

		// 检查是否配置可设置过滤
		if (this.isCheckIgnoreConfig()) {
			boolean isIgnoreDataRule = (Boolean) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"isIgnoreEntityDataRule", new Object[] { appId, permEntityId });
			if (isIgnoreDataRule) {
				AuthorizedOrgTeamResult permResult = AuthorizedOrgTeamResult.allOrg();
				this.getPageCache().put("CACHE_PERM_ORG_TEAM_RESULT", SerializationUtils.toJsonString(permResult));
				return permResult;
			}
		}

		AuthorizedOrgTeamResult permResult;
		if (isF7) {
			String propByEntity = getPropByEntity(permEntityId);
			String parentF7Prop = HRStringUtils.isNotEmpty(propByEntity) ? propByEntity
					: this.getParentF7Prop(listParameter);
			permResult = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"getAuthorizedOrgTeamsF7", new Object[] { userId, appId, permEntityId, permItemId, parentF7Prop });
		} else {
			String propByEntity = getPropByEntity(permEntityId);// 单据权限属性关联配置
			String listPermProKey = HRStringUtils.isNotEmpty(propByEntity) ? propByEntity : this.getListPermProKey();// 界面参数配置
			permResult = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"getAuthorizedOrgTeams", new Object[] { userId, appId, permEntityId, permItemId, listPermProKey });

		}

		this.getPageCache().put("CACHE_PERM_ORG_TEAM_RESULT", SerializationUtils.toJsonString(permResult));
		return permResult;
	}

	/**
	 * 调用权限接口，获取管理员组织ID列表（含下级），及展示组织列表是否包含全部权限标记
	 */
	protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
		// Same flow as getPermOrgResult with its own cache key; only the called service methods
		// differ.
		Long userId = RequestContext.get().getCurrUserId();
		// 页面缓存中已有结果时直接返回
		String orgResultString = this.getPageCache().get(CACHE_PERM_ORG_RESULT_WITHSUB);
		if (!HRStringUtils.isEmpty(orgResultString)) {
			return SerializationUtils.fromJsonString(orgResultString, AuthorizedOrgResultWithSub.class);
		}

		// 根据单据id，业务流程id，权限项id，从权限接口中获取组织id和是否含有全部
		ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
		String permEntityId = listParameter.getBillFormId();
		String permItemId = "47150e89000000ac"; // 查询

		boolean isF7 = listParameter.isLookUp();
		if (isF7) {
			permEntityId = HRPermUtil.getF7ParentEntityId(this.getView()); // 使用父页面entityId进行权限过滤
			permItemId = HRPermUtil.getF7ParentPermItemId(this.getView());
		}
		permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
		String appId = this.getAppIdWithDealThirdApp(listParameter, permEntityId);

		// 检查是否配置可设置过滤
		if (this.isCheckIgnoreConfig()) {
			boolean isIgnoreDataRule = (Boolean) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"isIgnoreEntityDataRule", new Object[] { appId, permEntityId });
			if (isIgnoreDataRule) {
				AuthorizedOrgResultWithSub permResult = AuthorizedOrgResultWithSub.allOrg();
				this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITHSUB, SerializationUtils.toJsonString(permResult));
				return permResult;
			}
		}

		AuthorizedOrgResultWithSub permResult;
		if (isF7) {
			String propByEntity = getPropByEntity(permEntityId);
			String parentF7Prop = HRStringUtils.isNotEmpty(propByEntity) ? propByEntity
					: this.getParentF7Prop(listParameter);
			permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"getUserAdminOrgsF7WithSub", new Object[] { userId, appId, permEntityId, permItemId, parentF7Prop,
							getStructProjectCustomInParam(parentF7Prop) });
		} else {
			String propByEntity = getPropByEntity(permEntityId);// 单据权限属性关联配置
			String listPermProKey = HRStringUtils.isNotEmpty(propByEntity) ? propByEntity : this.getListPermProKey();// 界面参数配置
			permResult = (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE,
					"getUserAdminOrgsWithSub", new Object[] { userId, appId, permEntityId, permItemId, listPermProKey,
							getStructProjectCustomInParam(listPermProKey) });
		}

		this.getPageCache().put(CACHE_PERM_ORG_RESULT_WITHSUB, SerializationUtils.toJsonString(permResult));
		return permResult;
	}

	/**
	 * 子类可从单据代码配置获取属性
	 * 
	 * @return
	 */
	protected String getListPermProKey() {
		return null;
	}

	/**
	 * 根据单据获取组织属性
	 * 
	 * @param entityNumber
	 * @return
	 */
	public final String getPropByEntity(String entityNumber) {
		// Always calls the service with no caching and logs the result. An empty result makes
		// callers use their fallback property.
		String propKey = (String) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERM_SERVICE, "getOrgTreePermPropCfg",
				new Object[] { entityNumber });
		LOGGER.info("getPropByEntity entityNumber:{},propKey:{}", entityNumber, propKey);
		return propKey;
	}

	/**
	 * 获取列表数据权限过滤条件
	 * 
	 * @return
	 */
	protected QFilter getListPermFilter() {
		// Unlike the methods above, this is not cached and always uses the list's own form id,
		// even in lookup mode. It passes an empty map as the last argument.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		ListShowParameter listParameter = (ListShowParameter) formShowParameter;
		String permEntityId = listParameter.getBillFormId();
		permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
		String entryAppId = HRPermUtil.getAppIdFromShowParam(formShowParameter);
		String appId = AppIdServiceHelper.getPermAppId(entryAppId, permEntityId);
		
		QFilter permFilter = (QFilter) HRMServiceHelper.invokeHRMPService(HRCS, IHRCS_PERMISSION_SERVICE,
				"getDataRule", new Object[] { RequestContext.get().getCurrUserId(), appId, permEntityId,
						"47150e89000000ac", Maps.newHashMap() });
		return permFilter;
	}

	private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
		// The app id from the show parameter is mapped to the permission app for this entity,
		// which is how an entry app can differ from the entity's app.
		String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
		return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
	}

	/**
	 * 子类可重载此方法取消单据配置判断，默认是要求单据配置可过滤，否则不过滤权限。
	 * 
	 * @return
	 */
	protected boolean isCheckIgnoreConfig() {
		return true;
	}


	private String getParentF7Prop(ListShowParameter listParameter) {
		return this.getParentF7PropWrap(listParameter);
	}

	/**
	 * 如果子类不想要获取父或者页面F7组件key，可重写此方法，也可以重写此方法进行替换授权根节点的操作
	 * 
	 * @param listParameter
	 * @return
	 */
	protected String getParentF7PropWrap(ListShowParameter listParameter) {
		// Default lookup property is the key of the control in the close callback that opened this
		// lookup.
		return listParameter.getCloseCallBack().getControlKey();
	}

	/**
	 * Only getPermOrgs reads this, as the argument to getAllAdminOrgs.
	 */
	protected boolean isAdminOrgFilterEnable() {
		return false;
	}

	/**
	 * Hook shared by buildTreeListFilter and setFilter; the default null adds no permission
	 * restriction to node-click filters.
	 */
	protected QFilter getPermFilter() {
		return null;
	};

	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
		return null;
	}

	protected HRFilterFieldInfo getHRFilterFieldInfo() {
		return new HRFilterFieldInfo(new ArrayList<>());
	}

	@Override
	public void initTreeToolbar(EventObject eventObject) {
		super.initTreeToolbar(eventObject);
		this.getView().setVisible(Boolean.valueOf(false), new String[] { "btnnew", "btnedit", "btndel" });
		// 隐藏新增、修改、删除树按钮
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public boolean isInCludeChild() {
		return isInCludeChild;
	}

	public void setInCludeChild(boolean isInCludeChild) {
		this.isInCludeChild = isInCludeChild;
	}

	/**
	 * 获取当前插件所引用列表的appId
	 * 
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public String getAppId() {
		String permEntityId = this.getListEntityNumber();
		String entryAppId = HRPermUtil.getAppIdFromShowParam(this.getView().getFormShowParameter());
		return AppIdServiceHelper.getPermAppId(entryAppId, permEntityId);
	}

	/**
	 * 获取当前插件所引用列表的实体标识
	 * 
	 * @return
	 */
	public String getListEntityNumber() {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		ListShowParameter listParameter = (ListShowParameter) formShowParameter;
		String permEntityId = listParameter.getBillFormId();
		return QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
	}

	/**
	 * 从树表缓存中获取管理范围
	 * 
	 * @return
	 */
	public final List<Long> getStructProjectIdsFromCache() {
		// Read from the view's page cache under the public key; when nothing is stored, an empty
		// list is returned.
		String ids = this.getView().getPageCache().get(PAGE_CACHE_TREE_PERM_STRUCTPROJECTIDS);
		if (ids != null) {
			return SerializationUtils.fromJsonStringToList(ids, Long.class);
		}
		return new ArrayList<Long>();
	}

	/**
	 * The key embeds the property name: prop "org" gives "hr_dataperm_structprojectid_prop_org",
	 * mapped to the cached structure project ids.
	 */
	private Map<String, Object> getStructProjectCustomInParam(String prop) {
		// 获取管理范围选择框的值,实际是缓存
		Map<String, Object> map = new HashMap<>();
		map.put("hr_dataperm_structprojectid_prop_" + prop, this.getStructProjectIdsFromCache());
		return map;
	}
}
