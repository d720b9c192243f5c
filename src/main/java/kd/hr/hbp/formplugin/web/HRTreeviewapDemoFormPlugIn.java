/*
 * Demo form plugin that fills the tree control "treeviewap" with a fixed three-level tree on
 * initialize and writes log lines when a node is clicked. The hidden root "0" holds three
 * second-level nodes with ids "0-1", "0-2" and "0-3". Node "0-1" holds fifteen leaves, "0-2" holds
 * one and "0-3" holds two. registerListener attaches this plugin as the tree's node-click
 * listener.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.LoggerUtils;

@ExcludeFromJacocoGeneratedReport
public class HRTreeviewapDemoFormPlugIn extends AbstractFormPlugin implements TreeNodeClickListener {

	private static final Log logger = LogFactory.getLog(HRTreeviewapDemoFormPlugIn.class);
	private static final String KEY_TREEENTRYENTITY = "treeviewap";
	@SuppressWarnings("unused")
	private static final String KEY_FLEXPANELAPONE="flexpanelapone";
	@SuppressWarnings("unused")
    private static final String KEY_FLEXPANELAPTWO="flexpanelaptwo";
	@SuppressWarnings("unused")
    private static final String KEY_HRMPT_PACKRELEASE="hrmpt_result";
	
	@Override
	public void initialize() {
		super.initialize();
		// 初始化树控件数据
		this.treeviewLoad();
        logger.info("test log infostest log infos");
        LoggerUtils.info(logger, "TreeviewapDemoFormPlugIn", "test log infostest log infos1");
        LoggerUtils.info(logger, "test log infostest log infos2");
        LoggerUtils.info(logger, "test log infostest log infos3");
	}

	private void treeviewLoad() {
		String rootId = "0";
		TreeView treeView = this.getControl(KEY_TREEENTRYENTITY);
		treeView.setCustomeStyles("fs:55");// 自定义样式
		Map<String, Object> ctrl = new HashMap<>();
		ctrl.put("fs", "18");
		this.getView().updateControlMetadata(KEY_TREEENTRYENTITY, ctrl);
		// 根节点
		TreeNode rootNode = new TreeNode(null, rootId, "root node", true);
		rootNode.setIsOpened(true);
		// 设置树控件根节点是否可见
		treeView.setRootVisible(false);
		// 二级节点：测试单
		TreeNode tn1 = new TreeNode(rootId, rootId + "-1", "example bill1", true);
		tn1.setIsOpened(true);
		// 二级节点：测试单2
		TreeNode tn2 = new TreeNode(rootId, rootId + "-2", "example bill2", true);
		// 二级节点：其他
		TreeNode tn3 = new TreeNode(rootId, rootId + "-3", "other bill", true);
		TreeNode tn;
		// The loop runs i from 1 to 15, giving leaf ids "1" to "15" without the "0-1-" prefix that
		// the other leaves use. Each label ends with i followed by ShowType.forValue(i); for
		// example, i = 1 gives id "1" and a label starting "example bill1(draft)1".
		for (int i = 1; i < 16; i++) {
			// 三级节点
			tn = new TreeNode(rootId + "-1", i + "", "example bill1(draft)" + i+ShowType.forValue(i), false);
			tn1.addChild(tn);
		}
		// 三级节点
		TreeNode tn21 = new TreeNode(rootId + "-2", rootId + "-2-1", "example bill2(draft)", false);
		tn2.addChild(tn21);
		// 三级节点
		TreeNode tn31 = new TreeNode(rootId + "-3", rootId + "-3-1", "other(1)", false);
		TreeNode tn32 = new TreeNode(rootId + "-3", rootId + "-3-2", "other(2)", false);
		tn3.addChild(tn31);
		tn3.addChild(tn32);
		rootNode.addChild(tn1);
		rootNode.addChild(tn2);
		rootNode.addChild(tn3);
		// Only the root is added to the control; children are attached beforehand with addChild,
		// so the whole structure goes in through this one addNode call.
		treeView.addNode(rootNode);
	}

	@Override
	public void registerListener(EventObject eobj) {
		super.registerListener(eobj);
		TreeView tpltree = this.getView().getControl(KEY_TREEENTRYENTITY);
		tpltree.addTreeNodeClickListener(this);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
	    // The click handler only logs and ignores the event's node.
	    LoggerUtils.info(logger, "test log infostest log infos4");
	    LoggerUtils.info(logger, "test log infostest log infos5");
	}
}
