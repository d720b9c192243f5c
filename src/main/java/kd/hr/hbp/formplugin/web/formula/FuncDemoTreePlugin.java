/*
 * Reacts to clicks in the function tree. A single click on a function shows its description, and a
 * double click inserts its full name into the formula editor. Both look the function up by node id
 * in the page cache list stored under hbp_function_item_cache_key, so that list must be filled
 * before the tree is used.
 */
package kd.hr.hbp.formplugin.web.formula;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class FuncDemoTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
	private static final Log LOG = LogFactory.getLog(FuncDemoTreePlugin.class);
	private static final String FUNCTREE = "functree";
	private static final String SEARCHFUNC = "searchfunc";
	private static final String DESCHTML = "deschtml";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getView().getControl(FUNCTREE);
		treeView.addTreeNodeClickListener(this);

		Search search = this.getView().getControl(SEARCHFUNC);
		search.addEnterListener(this);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Group nodes have no parent, so an empty parent id means a group was clicked, and nothing
		// is shown.
		String parentNodeId = (String) evt.getParentNodeId();
		if (HRStringUtils.isEmpty(parentNodeId)) {
			return;
		}
		Html html = this.getView().getControl(DESCHTML);
		List<FunctionItem> functionItems = FormulaCacheUtils.getFunctionItemsFromPageCache(this.getView(), "hbp_function_item_cache_key", FunctionItem.class);
		Optional<FunctionItem> functionItemOptional = HRFunctionHelper.getFunctionItem(functionItems, String.valueOf(evt.getNodeId()));
		// The function's description becomes the content of the HTML control, and the control is
		// then made visible.
		html.setConent(functionItemOptional.get().getFuncDescription());
		this.getView().setVisible(Boolean.TRUE, DESCHTML);
	}

	@Override
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		String parentNodeId = (String) evt.getParentNodeId();
		// A double click on a group changes nothing, and neither does any double click while the
		// form is in view status.
		if (HRStringUtils.isEmpty(parentNodeId) || FormulaViewServiceHelper.isViewStatus(getView())) {
			return;
		}
		List<FunctionItem> functionItems = FormulaCacheUtils.getFunctionItemsFromPageCache(this.getView(), "hbp_function_item_cache_key", FunctionItem.class);
		Optional<FunctionItem> functionItemOptional = HRFunctionHelper.getFunctionItem(functionItems, String.valueOf(evt.getNodeId()));
		CustomControl formulaEditor = (CustomControl) this.getView().getControl("formulaeditor");
		// The editor receives an insertValue command with the function's full name. The current
		// time in milliseconds makes each payload differ, even when the same function is inserted
		// twice.
		Map<String, String> data = new HashMap<>();
		data.put("method","insertValue");
		data.put("value", functionItemOptional.get().getFuncFullName());
		data.put("date", String.valueOf(new Date().getTime()));
		formulaEditor.setData(data);
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {

	}
}
