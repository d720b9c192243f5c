/*
 * Builds the cloud/application tree shown beside an HR list or lookup and turns tree clicks and
 * list loading into QFilters on the cloud and business-app fields. initCloudAppTree reads the
 * view's show parameter and queries HR cloud and app ids. It stores the app id sets back into that
 * parameter as JSON and then sets the tree root. buildCloudAppTreeListFilter later walks that
 * root, so the tree must be built first. addFilter hands over to the IHRF7TreeFilter default
 * methods, which read the same custom parameters.
 */
package kd.hr.hbp.formplugin.web.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;

/**
 * 云/应用树节点过滤
 *
 */
public interface IHRF7CloudAppTreeListPlugin extends IHRF7TreeFilter {
	/**
	 * 日志
	 */
	Log LOGGER = LogFactory.getLog(IHRF7CloudAppTreeListPlugin.class);
	/**
	 * 叶子节点类型
	 */
	String LEAFTYPE = "leafType";
	String LEAFTYPE_APP = "app";
	String LEAFTYPE_CLOUD = "cloud";

	/**
	 * Supplied by the implementing plugin; each default method casts its show parameter to
	 * ListShowParameter, so the view must be a list or the cast throws ClassCastException.
	 */
	IFormView getView();

	/**
	 * Holds the root set by initCloudAppTree, which buildCloudAppTreeListFilter reads back to find
	 * the clicked node and its children.
	 */
	ITreeModel getTreeModel();

	/**
	 * 添加云应用树数据
	 */
	default void initCloudAppTree() {
		// 云应用树构造
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		String leafType = (String) listShowParameter.getCustomParam(LEAFTYPE);
		// Without a leafType parameter the tree ends at app nodes.
		if(StringUtils.isEmpty(leafType)) leafType = LEAFTYPE_APP;
		boolean onlyVisible = false; //云树左树时查询可见的业务应用
		if (LEAFTYPE_CLOUD.equals(leafType) || !listShowParameter.isLookUp()) {
			onlyVisible = true;
		}

		// Cloud ids come back sorted, and that order is used below to arrange the root's children.
		List<String> cloudIds = HRCloudServiceHelper.getAllHRCommonCloudIdsSort();
		Set<String> appIds = HRAppServiceHelper.getAllHRAppIdsExceptExt(onlyVisible);
		Set<String> allAppIds=HRAppServiceHelper.getAllHRAppIds(onlyVisible);
		// Both sets are cached as JSON in the show parameter so getHRAppFilter can read them
		// instead of querying again: HR_BIZAPPIDS in app mode and HR_BIZAPPIDS_EXCEPT_EXT in cloud
		// mode.
		listShowParameter.setCustomParam(HR_BIZAPPIDS, SerializationUtils.toJsonString(allAppIds));
		listShowParameter.setCustomParam(HR_BIZAPPIDS_EXCEPT_EXT, SerializationUtils.toJsonString(appIds));
		if (LEAFTYPE_APP.equals(leafType)) {//查询应用子节点
			// App mode starts from every HR app, extension apps included, and then widens the set
			// with apps of any extra clouds.
			appIds=allAppIds;//构造树时默认查询所有的应用
			// 需要查询的云
			String extCloudId = (String) listShowParameter.getCustomParam(EXT_CLOUD_ID);
			if (StringUtils.isNotEmpty(extCloudId)) {
				// EXT_CLOUD_ID is comma-separated; for example "c1,c2" yields two cloud ids, which
				// are appended after the sorted HR clouds, and their apps join the set.
				List<String> extCloudIds = Arrays.asList(extCloudId.split(","));
				cloudIds.addAll(extCloudIds);
				appIds.addAll(HRAppServiceHelper.getAPPByCloudIds(extCloudIds, onlyVisible));
			}
			// 需要过滤的应用
			String tempIds = (String) listShowParameter.getCustomParam(BIZAPPIDS);
			if (StringUtils.isNotEmpty(tempIds)) {
				// An explicit BIZAPPIDS JSON set replaces everything gathered above, so only those
				// apps appear under the clouds.
				appIds = SerializationUtils.fromJsonString(tempIds, Set.class);
			}
		} else {//查询云子节点
			String isShowExtApp = (String) listShowParameter.getCustomParam(IS_SHOW_EXTAPP);
			// In cloud mode extension apps are included only when IS_SHOW_EXTAPP parses as true;
			// otherwise the set without extension apps is kept.
			if (StringUtils.isNotEmpty(isShowExtApp) && Boolean.parseBoolean(isShowExtApp)) {//查询云子节点时，需要显示扩展应用
				appIds = allAppIds;
			}
			// 需要查询的云
			String extCloudId = (String) listShowParameter.getCustomParam(EXT_CLOUD_ID);
			if (StringUtils.isNotEmpty(extCloudId)) {
				List<String> extCloudIds = Arrays.asList(extCloudId.split(","));
				cloudIds.addAll(extCloudIds);
				if (StringUtils.isNotEmpty(isShowExtApp) && Boolean.parseBoolean(isShowExtApp)) {
				    appIds.addAll(HRAppServiceHelper.getAPPByCloudIds(extCloudIds, onlyVisible));
				}else {
					appIds.addAll(HRAppServiceHelper.getAppExceptExtByCloudIds(extCloudIds, onlyVisible));
				}
			}
		}
		String industryId = (String) listShowParameter.getCustomParam("industryid");
		// Builds the subsystem tree from the chosen clouds and apps, with leafType deciding
		// whether its leaves are clouds or apps.
		TreeNode root = AppUtils.getSubsysTree(cloudIds.toArray(new String[cloudIds.size()]),
			 appIds.toArray(new String[appIds.size()]), industryId, leafType, true, false, true);
		if (root.getChildren() != null) {
			// Re-orders the root's children to follow cloudIds and drops any child whose id is not
			// in that list; Collectors.toMap throws IllegalStateException if two children share an
			// id.
			Map<String, TreeNode> children = root.getChildren().stream()
				.collect(Collectors.toMap(TreeNode::getId, it -> it));
			List<TreeNode> childrenList = Lists.newArrayListWithExpectedSize(cloudIds.size());
			for (String cloudId : cloudIds) {
				if (null != children.get(cloudId)) {
					childrenList.add(children.get(cloudId));
				}
			}
			root.setChildren(childrenList);
		}
		getTreeModel().setRoot(root);
		String rootId = root.getId();
		getTreeModel().setCurrentNodeId(rootId);
		LOGGER.debug("子系统树根节点ID为：%s", rootId);
	}

	/**
	 * 树节点点击过滤
	 *
	 * @param evt
	 */
	default void buildCloudAppTreeListFilter(BuildTreeListFilterEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		String type = (String) listShowParameter.getCustomParam(LEAFTYPE);
		// type is the mode of the whole tree, read from the show parameter, while leafType below
		// is the data of the clicked node, compared with "root" and "cloud".
		String currentNodeId = (String) evt.getNodeId();
		// Looks the clicked node up in the tree stored by initCloudAppTree.
		TreeNode currentNode = getTreeModel().getRoot().getTreeNode(currentNodeId, 5);
		String leafType = (String) currentNode.getData();
		// In cloud mode the list is filtered on the cloud field: a cloud node contributes its own
		// id, and the root contributes the ids of all its children.
		if (StringUtils.isNotEmpty(type) && LEAFTYPE_CLOUD.equals(type)) {
			Set<String> cloudList = Sets.newHashSetWithExpectedSize(16);
			if (LEAFTYPE_CLOUD.equals(leafType)) {
				cloudList.add(currentNodeId);
			} else if ("root".equals(leafType)) {
				List<TreeNode> cloudNodeList = getTreeModel().getRoot().getChildren();
				if (cloudNodeList != null && cloudNodeList.size() > 0) {
					for (TreeNode treeNode : cloudNodeList) {
						if (null != treeNode && null != treeNode.getId()) {
							cloudList.add(treeNode.getId());
						}
					}
				}
			}
			QFilter q1 = new QFilter(getCloudId(), QCP.in, cloudList);
			evt.addQFilter(q1);
		} else {
			// In app mode the list is filtered on the app field: a cloud node contributes its
			// child app ids, the root contributes every app under every cloud, and any other node
			// is taken as a single app.
			Set<String> appList = Sets.newHashSetWithExpectedSize(16);
			if (LEAFTYPE_CLOUD.equals(leafType)) {
				List<TreeNode> appNodeList = currentNode.getChildren();
				if (appNodeList != null && !appNodeList.isEmpty()) {
					for (TreeNode treeNode : appNodeList) {
						if (null != treeNode && StringUtils.isNotEmpty(treeNode.getId())) {
							appList.add(treeNode.getId());
						}
					}
				}
			} else if ("root".equals(leafType)) {
				List<TreeNode> appNodeList = Lists.newArrayListWithExpectedSize(16);
				List<TreeNode> cloudNodeList = getTreeModel().getRoot().getChildren();
				if (cloudNodeList != null && cloudNodeList.size() > 0) {
					for (TreeNode treeNode : cloudNodeList) {
						if (null != treeNode && null != treeNode.getChildren()) {
							appNodeList.addAll(treeNode.getChildren());
						}
					}
					for (TreeNode treeNode : appNodeList) {
						if (null != treeNode && StringUtils.isNotEmpty(treeNode.getId())) {
							appList.add(treeNode.getId());
						}
					}
				}
			} else {
				appList.add(currentNodeId);
			}
			// An empty set adds no filter; clicking a cloud that has no app children, for example,
			// leaves this event without a condition.
			if (!appList.isEmpty()) {
				// Adds the ids of bizapp rows whose masterid is one of the selected ids, so rows
				// holding either id match the filter.
				DynamicObject[] objs = BusinessDataServiceHelper.load("bos_devportal_bizapp",
						"id", new QFilter[]{new QFilter("masterid", QCP.in, appList)});
				if (objs.length > 0) {
					for (DynamicObject dynamicObject : objs) {
						appList.add(dynamicObject.getString("id"));
					}
				}
				QFilter qFilter = new QFilter(getBizAppId(), QCP.in, appList);
				evt.addQFilter(qFilter);
			}
		}
	}

	/**
	 * 增加云应用的过滤条件
	 */
	default void addFilter(SetFilterEvent evt) {
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		// A non-null filter from getCustomFilter takes over, and getHRAppFilter is then not
		// consulted.
		QFilter customFilter = getCustomFilter(listShowParameter);
		if (null != customFilter) {
			evt.addCustomQFilter(customFilter);
			return;
		}
		String type = (String) listShowParameter.getCustomParam(LEAFTYPE);
		// In cloud mode an implementation whose app field name is empty gets no default app
		// filter.
		if (StringUtils.isNotEmpty(type) && LEAFTYPE_CLOUD.equals(type) && StringUtils.isEmpty(getBizAppId())) {
			return;
		}
		QFilter qFilter = getHRAppFilter(listShowParameter);
		if (null != qFilter) {
			evt.addCustomQFilter(qFilter);
		}
	}

	/**
	 * Default field names used in every QFilter built here; an implementing plugin can override
	 * them for entities whose fields are named differently.
	 */
	@Override
	default String getBizAppId() {
		return "bizappid";
	}

	@Override
	default String getCloudId() {
		return "bizcloud";
	}

}
