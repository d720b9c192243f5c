/*
 * Lets a user edit a function expression and tries it out before any save. Before data binding,
 * the function tree is filled from a function item list kept in the page cache; on a cache miss
 * the list is loaded for the form's business app. Five save-type toolbar items first run the
 * expression in originalexp against values from the current record. The result or the error is
 * shown as a tip, and a failure cancels the click.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 函数表达式编辑页面
 */
public class FuncDemoSettingEdit extends FormulaSettingEdit {
	private static final Log LOGGER = LogFactory.getLog(FuncDemoSettingEdit.class);
	private static final String FUNCTREE = "functree";
	/**
	 * Returns empty, so the base form gets no tree node items from here; the result item override
	 * below does the same.
	 */
	@Override
	protected Optional<List<TreeNodeItem>> getTreeNodeItemList() {
		return Optional.empty();
	}

	@Override
	protected Optional<List<ResultItem>> getResultItemList() {
		return Optional.empty();
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		// 初始化函数树
		this.initFunctionTree();
	}

	@Override
	protected boolean checkAndParseExpBeforeSave() {
		// 校验是否通过
		boolean checkSuccess = false;
		try {
			// The names UNIT_TEST1, UNIT_TEST2, UNIT_TEST3 and UNIT_TEST5 take the record fields
			// integerfield5, number, integerfield6 and name; there is no UNIT_TEST4.
			Map<String, Object> params = new HashMap<>(16);
			params.put("UNIT_TEST1", this.getModel().getDataEntity().get("integerfield5"));
			params.put("UNIT_TEST2", this.getModel().getDataEntity().get("number"));
			params.put("UNIT_TEST3", this.getModel().getDataEntity().get("integerfield6"));
			params.put("UNIT_TEST5", this.getModel().getDataEntity().get("name"));
			// Any exception raised while running the expression, including one for a malformed
			// expression, lands in the catch below, and the method then returns false.
			Object result = HRFunctionHelper.executeFunction(getModel().getDataEntity().getString("originalexp"), params);
			this.getView().showTipNotification(String.format(ResManager.loadKDString("函数表达式执行结果为：%s。", "FormulaSettingEdit_8", "hrmp-hbp-formplugin", new Object[0]), result));
			checkSuccess = true;
		} catch (Exception e) {
			LOGGER.error("checkAndParseExpBeforeSave_error:", e);
			// An exception without a message falls back to a generic text, so the user always gets
			// a tip.
			String msg = e.getMessage();
			if (msg == null) {
				msg = ResManager.loadKDString("公式配置不正确。", "FormulaSettingEdit_3", "hrmp-hbp-formplugin", new Object[0]);
			}
			// 报错后，提示消息，阻断表单提交
			this.getView().showTipNotification(msg);
			checkSuccess = false;
		}
		return checkSuccess;
	}

	/**
	 * 初始化函数树
	 */
	private void initFunctionTree() {
		TreeView treeView = this.getView().getControl(FUNCTREE);
		HRPageCache pageCache = new HRPageCache(this.getView());
		// On a cache miss or an empty list, a fresh list is loaded and stored for later reads;
		// otherwise the cached entries are rebuilt into FunctionItem objects.
		List<FunctionItem> functionItems = pageCache.get("hbp_function_item_cache_key", List.class);
		if (CollectionUtils.isEmpty(functionItems)) {
			String bizAppNumber = this.getView().getFormShowParameter().getFormConfig().getBizAppNumber();
			functionItems = (List) HRFunctionHelper.getFuncItemList(bizAppNumber).get();
			pageCache.put("hbp_function_item_cache_key", functionItems);
		} else {
			// Each map entry is turned into JSON and parsed as a FunctionItem; entries that are
			// not maps are dropped.
			List<FunctionItem> functionItemList = Lists.newArrayListWithCapacity(functionItems.size());
			for (Object obj : functionItems) {
				if (obj instanceof Map) {
					functionItemList.add(JSONObject.parseObject(SerializationUtils.toJsonString(obj), FunctionItem.class));
				}
			}
			functionItems = functionItemList;
		}
		List<TreeNode> nodes = Lists.newArrayListWithCapacity(10);
		TreeNode tn1;
		TreeNode tn2;
		// Builds a two-level tree: each group becomes an expanded root with no parent, and its
		// functions become leaf children whose parent is the group id.
		for (FunctionItem groupFunc : functionItems) {
			tn1 = new TreeNode(null, groupFunc.getId(), groupFunc.getName(), true);
			tn1.setIsOpened(true);
			// A group with null or empty children is never added, so empty groups do not appear in
			// the tree.
			if (CollectionUtils.isEmpty(groupFunc.getChildren())) {
				continue;
			}
			for (FunctionItem function : groupFunc.getChildren()) {
				tn2 = new TreeNode(groupFunc.getId(), function.getId(), function.getName(), false);
				tn2.setLeaf(true);
				tn1.addChild(tn2);
			}
			nodes.add(tn1);
		}
		treeView.addNodes(nodes);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String operationKey = evt.getOperationKey();
		if (HRStringUtils.isNotEmpty(operationKey)) {
			switch (operationKey) {
				case "save":
				case "submit":
				case "saveandnew":
				case "confirmchange":
				case "confirmchangenoaudit":
					// Only these five operations run the expression check; a false result cancels
					// the click, so nothing is saved or submitted.
					if (!this.checkAndParseExpBeforeSave()) {
						evt.setCancel(true);
					}
					break;
				default:
					break;
			}
		}
	}
}
