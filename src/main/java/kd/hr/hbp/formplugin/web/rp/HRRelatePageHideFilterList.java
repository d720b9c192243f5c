/*
 * List plugin for the import list page that extends the base list's custom control metadata with
 * one entry that hides the filter panel and its nested fast-search view.
 */
package kd.hr.hbp.formplugin.web.rp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 引入列表界面过滤面板隐藏
 */
public class HRRelatePageHideFilterList extends HRDataBaseList {

	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs loadCustomControlMetasArgs) {
		super.loadCustomControlMetas(loadCustomControlMetasArgs);
		// 隐藏过滤面板及其快速搜索视图
		Map<String,Object> ctl = new HashMap<String,Object>();
		ctl.put("id", "filtercontainerap");
		ctl.put("vi", 0);
		// The nested view is given as an items list inside the panel's entry, so both are set in
		// one metadata entry.
		List<Map<String,Object>> listItems = new ArrayList<>(1);
		Map<String,Object> ctlItem = new HashMap<String,Object>();
		ctlItem.put("id", "fastsearchgridview");
		ctlItem.put("vi", 0);
		listItems.add(ctlItem);
		ctl.put("items", listItems);
		// The entry is appended after the superclass call, so items added by the base list are
		// kept.
		loadCustomControlMetasArgs.getItems().add(ctl);
	}

}
