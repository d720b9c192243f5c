/*
 * Replaces the base data lookup of a field with one fed from a result item list held in the page
 * cache. Typing in the field calls getLookUpList, which checks the metadata first.
 * getFuzzySearchList then filters, sorts and pages the cached items, getLookUpData shapes the
 * columns and rows, and invokeLookUpList sends them to the client. Picking a row sets the value
 * through setItemValueByID. Viewing details opens the base data form in view mode, with the
 * matching ResultItem passed as a custom parameter.
 */
package kd.hr.hbp.formplugin.web.formula.control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.FuzzySearch;
import kd.bos.entity.param.ShowColumn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.IMobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 复写基础资料编辑控件，用于实现结果参数选择器
 */
public class FormulaResultItemEdit extends BasedataEdit {

	/**
	 * Null args send nothing to the client. A missing main entity type sends an empty map, so the
	 * client still gets a reply.
	 */
	@Override
	public void getLookUpList(List<Object> args) {
		// 检查基础资料是否缺失相应元数据
		this.checkNullException();
		if (args != null) {
			BasedataEntityType dt = this.getMainEntityType();
			if (dt == null) {
				invokeLookUpList(new HashMap<>());
				return;
			}
			invokeLookUpList(getLookUpData(args, dt));
		}
	}

	@Override
	protected void setItemValueByID(Object pk, int index, List<QFilter> baseQFilters) {
		IDataModel dataModel = this.getDataModel();
		BasedataProp property = (BasedataProp) dataModel.getProperty(this.getFieldKey());
		DynamicObjectType complexType = (DynamicObjectType) property.getComplexType();

		List<QFilter> qFilters = new ArrayList<>(1);
		// Queries at most one item (start 0, limit 1) whose id matches the picked key in the id#
		// form; when nothing matches, the field is set to null.
		QFilter idFilter = new QFilter("id", "=", "id#" + String.valueOf(pk));
		qFilters.add(idFilter);
		List<DynamicObject> itemBySearch = FormulaCacheUtils.getResultItemBySearch(view, 0, 1, qFilters,
				false, true, complexType, baseQFilters);

		DynamicObject value = null;
		if (!CollectionUtils.isEmpty(itemBySearch)) {
			value = itemBySearch.get(0);
		}
		dataModel.setValue(property, dataModel.getDataEntity(), value);
	}

	@Override
	public void viewDetail(Map<String, Object> param) {
		// rowKey is cast straight to Integer, so the client must send it as an integer.
		int rowKey = (Integer) param.get("rowKey");
		Object pkObject = getPkId(rowKey);
		if (pkObject == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先输入基础资料！", "BasedataEdit_7", "bos-form-core", new Object[0]));
		} else {
			// The detail form needs the cached ResultItem, so an id that is not in the cache stops
			// here with a tip.
			ResultItem resultItem = FormulaCacheUtils.findResultItemById(String.valueOf(pkObject), getView());
			if (Objects.isNull(resultItem)) {
				this.getView().showTipNotification(ResManager.loadKDString("结果参数详情查询失败", "BasedataEdit_7", "bos-form-core", new Object[0]));
				return;
			}
			// 如果不取消事件，就打开F7的详情页面
			BeforeF7ViewDetailEvent beforeF7ViewDetailEvent = new BeforeF7ViewDetailEvent(this, rowKey, pkObject);
			// Every registered listener sees the event before it is checked, and any one of them
			// can cancel opening the form.
			if (this.beforeF7ViewDetailListeners != null) {
				for (BeforeF7ViewDetailListener listener : this.beforeF7ViewDetailListeners) {
					listener.beforeF7ViewDetail(beforeF7ViewDetailEvent);
				}
			}
			if (!beforeF7ViewDetailEvent.isCancel()) {
				FormShowParameter showParam;
				// A mobile list view gets a MobileBillShowParameter and any other view a
				// BaseShowParameter; both are then used as a BillShowParameter.
				if (this.getView() instanceof IMobileListView) {
					showParam = new MobileBillShowParameter();
				} else {
					showParam = new BaseShowParameter();
				}
				this.setParamUseOrgId(showParam, (BasedataProp) this.getProperty());
				String baseEntityId = this.getBaseEntityId();
				Object source = beforeF7ViewDetailEvent.getSource();
				// When the event source is an OrgEdit whose org function is 01, the bos_adminorg
				// form opens in place of the field's base entity.
				if (source instanceof OrgEdit) {
					OrgProp prop = (OrgProp) ((OrgEdit) source).getProperty();
					if ("01".equals(prop.getOrgFunc())) {
						baseEntityId = "bos_adminorg";
					}
				}

				FormConfig formConfig = FormMetadataCache.getFormConfig(baseEntityId);
				LocaleString caption = formConfig.getCaption();
				((BillShowParameter) showParam).setCaption(caption.toString());
				((BillShowParameter) showParam).setParentFormId(this.view.getFormShowParameter().getParentFormId());
				((BillShowParameter) showParam).setStatus(OperationStatus.VIEW);
				((BillShowParameter) showParam).getOpenStyle().setShowType(formConfig.getViewShowType());
				// Forms that do not open as modal are opened in the tabap target.
				if (formConfig.getViewShowType() != ShowType.Modal) {
					((BillShowParameter) showParam).getOpenStyle().setTargetKey("tabap");
				}

				((BillShowParameter) showParam).setFormId(HRStringUtils.isNotEmpty(this.getLayoutId()) ? this.getLayoutId() : baseEntityId);
				((BillShowParameter) showParam).setBillStatus(BillOperationStatus.VIEW);
				((BillShowParameter) showParam).setCustomParam("resultItem", resultItem);
				this.getView().showForm(showParam);
			}
		}
	}

	/**
	 * args index 1 holds the search text. The row limit is the setting's page size in display
	 * style 0, and 50 in any other style.
	 */
	private Map<String, Object> getLookUpData(List<Object> args, BasedataEntityType dt) {
		String searchKey = (String) args.get(1);
		FuzzySearch setting = this.loadLookUpSetting(dt);
		int top;
		if (this.getDisplayStyle() == 0) {
			top = setting.getPageSize();
		} else {
			top = 50;
		}

		List<String> showFields = setting.getComboListFields().stream().map(ShowColumn::getId).collect(Collectors.toList());
		List<List<String>> allData = getFuzzySearchList(args, searchKey, setting, top, showFields);
		List<Object> queryData = new ArrayList<>(allData.size());
		boolean hasNext = false;
		if (!allData.isEmpty()) {
			// hasNext only means the page came back full. With top 50 and exactly 50 matching rows
			// left, next is true even though the following request returns no rows.
			if (allData.size() >= top) {
				hasNext = true;
			}
			queryData.addAll(allData);
		}

		// Fuzzy search listeners may replace the rows, so the event's query data is read back
		// after all of them have run.
		if (this.fuzzySearchListeners != null) {
			BasedataFuzzySearchEvent evt = new BasedataFuzzySearchEvent(this, queryData);

			for (BasedataFuzzySearchListener fuzzySearchListener : fuzzySearchListeners) {
				fuzzySearchListener.handleData(evt);
			}
			queryData = evt.getQueryData();
		}

		Map<String, Integer> fieldsIndexMap = new HashMap<>(16);
		this.getFieldIndexMap(dt, showFields, fieldsIndexMap);
		int index = 0;

		// A column whose id has a position in fieldsIndexMap is inserted at that position when it
		// equals a running counter. On a mismatch, an empty ShowColumn is appended first and the
		// counter goes up by one. For example, with the map {a:0}, column a goes to slot 0.
		// Columns missing from the map are appended at the end.
		List<ShowColumn> showColumns = new ArrayList<>(10);
		for (ShowColumn showColumn : setting.getComboListFields()) {
			if (fieldsIndexMap.containsKey(showColumn.getId())) {
				Integer i = fieldsIndexMap.get(showColumn.getId());
				if (i == index) {
					showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
				} else {
					ShowColumn isShowIndex = new ShowColumn();
					showColumns.add(isShowIndex);
					index++;
					if (i == index) {
						showColumns.add(fieldsIndexMap.get(showColumn.getId()), showColumn);
					}
				}
			} else {
				showColumns.add(showColumn);
			}
		}

		// columns, data, next, k, size and args, plus r added in invokeLookUpList, make up the
		// client payload; size carries the page size even when top was 50.
		Map<String, Object> data = new HashMap<>(16);
		data.put("columns", showColumns);
		data.put("data", queryData);
		data.put("next", hasNext);
		data.put("k", this.key);
		data.put("size", setting.getPageSize());
		data.put("args", args);
		return data;
	}

	private List<List<String>> getFuzzySearchList(List<Object> args, String searchKey, FuzzySearch setting, int top, List<String> showFields) {
		// Reads the resultitem property of the form model, not this control's own field key; when
		// the form has no such property, the result is an empty list.
		BasedataProp property = (BasedataProp) view.getModel().getProperty("resultitem");
		if (Objects.isNull(property)) {
			return new ArrayList<>(10);
		}

		DynamicObjectType complexType = (DynamicObjectType) property.getComplexType();
		List<ResultItem> resultItems = FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.view, "formula_result_item_list_cache_key", ResultItem.class);
		// Each cached item becomes a DynamicObject of the property's type. It is kept when the
		// search text is empty or, trimmed and lowercased, occurs in a lowercased search field.
		// The kept items are sorted by number, reduced to their show-field strings and paged: with
		// args index 3 at 100 and top 50, rows 101 to 150 are returned.
		return resultItems.stream().map(item -> ResultItem.getDyByResultItem(item, complexType))
				.filter(item -> {
					if (StringUtils.isEmpty(searchKey)) {
						return true;
					}
					for (String field : setting.getSearchFields()) {
						String fieldValue = item.getString(field);
						if (HRStringUtils.isNotEmpty(fieldValue) && fieldValue.toLowerCase().contains(searchKey.toLowerCase().trim())) {
							return true;
						}
					}
					return false;
				})
				.sorted(Comparator.comparing(dy -> dy.getString("number")))
				.map(dy -> {
					List<String> fieldList = new ArrayList<>(showFields.size());
					for (String showField : showFields) {
						fieldList.add(dy.getString(showField));
					}
					return fieldList;
				})
				.skip((Integer) args.get(3))  // 跳过指定数量的元素
				.limit(top)
				.collect(Collectors.toList());
	}

	/**
	 * 检查基础资料是否缺失相应元数据
	 */
	private void checkNullException() {
		// A blank base entity id throws with the item type name as the message. A base entity
		// without an F7 list form config throws too, so the lookup stops before any data is read.
		if (kd.bos.dataentity.utils.StringUtils.isBlank(this.getBaseEntityId())) {
			String name = this.getItemTypeName();
			throw new KDBizException(name);
		} else if (FormMetadataCache.getListFormConfig(this.getBaseEntityId()) == null) {
			throw new KDBizException(ResManager.loadKDString("当前基础资料尚未设计F7列表。", "FormulaResultItemEdit_0", "hrmp-hbp-formplugin", new Object[0]));
		}
	}

	private void invokeLookUpList(Map<String, Object> data) {
		// Entry fields send the payload to the entry grid with the current row index; other fields
		// send it to this control with row 0.
		if (this.getProperty().getParent() instanceof EntryType) {
			int rowIndex = this.getCurrentRowIndex();
			data.put("r", rowIndex);
			clientViewProxy.invokeControlMethod(getEntryKey(), "setLookUpListValue", new Object[]{data});
		} else {
			data.put("r", 0);
			clientViewProxy.invokeControlMethod(this.key, "setLookUpListValue", new Object[]{data});
		}
	}
	private int getCurrentRowIndex() {
		// Stays -1 when the property is not an entry property.
		int rowIndex = -1;
		if (this.isEntryProperty(this.getProperty())) {
			rowIndex = getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
		}

		return rowIndex;
	}
}
