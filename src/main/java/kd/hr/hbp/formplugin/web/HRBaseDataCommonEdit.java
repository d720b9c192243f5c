/*
 * Decides, when an edit form is closed, whether unsaved changes warrant a confirmation.
 * beforeClosed clears the business-changed flag of fields named by getUnCheckField on the header
 * and on every entry row, then collects what stays flagged. It marks the model unchanged when
 * nothing remains and no rows were removed. The form show status then decides whether a confirm
 * box opens and the close is cancelled. Choosing to exit in that box lands in confirmCallBack,
 * which sets closeConfirmStatus and closes again so beforeClosed lets it through.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Hrdp打造的公共基础资料编辑页面插件父类
 * <p>
 */
public class HRBaseDataCommonEdit extends HRDataBaseEdit{
	private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
	/**
	 * Set only after the user confirms exit, and never cleared here; once true, beforeClosed skips
	 * all checks so the repeated close call succeeds.
	 */
	private boolean closeConfirmStatus = false;

	@Override
	public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
		if (closeConfirmStatus) {
			return;
		}
		IDataModel model = this.getModel();
		if (!isView()) {
			List<String> uncheckField = getUnCheckField();
			List<IDataEntityProperty> changeProperty = Lists.newArrayListWithExpectedSize(16);
			// The clearing below changes this state in place, so unchecked fields stay unflagged
			// for any later reader of the model.
			DataEntityState dataEntityState = model.getDataEntity().getDataEntityState();
			// 主页面不检查的字段设置为非变动状态
			Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
			for (IDataEntityProperty iDataEntityProperty : bizChangedProperties) {
				String name = iDataEntityProperty.getName();
				if (uncheckField.contains(name)) {
					dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
				}
			}
			// Taken after the clearing loop, so it holds only header fields outside the unchecked
			// list.
			changeProperty.addAll((Collection) dataEntityState.getBizChangedProperties());
			Map<String, EntityType> allEntities = model.getDataEntityType().getAllEntities();
			for (String entryKey : allEntities.keySet()) {
				// Every key of getAllEntities is passed, including the header's own key, which
				// changeProperty skips.
				changeProperty(model, uncheckField, changeProperty, dataEntityState, entryKey);
			}
			
			// 没有变动字段且没有删除行时视为未改变
			if (!changeProperty.iterator().hasNext()
				&& !dataEntityState.getRemovedItems()) {
				model.setDataChanged(false);
			}
		} else {
			// In view status the changed flag is reset regardless of field state.
			model.setDataChanged(false);
		}

		if (beforeClosedEvent.isCheckDataChange() && checkDataChanged()) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
					"HRBaseDataCommonBillEdit_0", HRMP_HBP_FORMPLUGIN, new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "HRBaseDataCommonBillEdit_1", HRMP_HBP_FORMPLUGIN, new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = MessageFormat.format(
					ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。",
							"HRBaseDataCommonBillEdit_2", HRMP_HBP_FORMPLUGIN, new Object[0]),
					System.lineSeparator());
			// getChangeDesc supplies the detail text; the Cancel button returns to editing and Yes
			// exits without saving.
			this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			// Cancelling keeps the form open until the user answers the confirm box.
			beforeClosedEvent.setCancel(true);
		}
	}

	private void changeProperty(IDataModel model, List<String> uncheckField, List<IDataEntityProperty> changeProperty,
								DataEntityState dataEntityState, String entryKey) {
		// 主实体单独处理
		if (model.getDataEntityType().getName().equals(entryKey)) {
			return;
		}
		if (uncheckField.contains(entryKey)) {
			// The removed-items flag lives on the header state, so naming one entry key in the
			// unchecked list discards row removals for all entries.
			dataEntityState.setRemovedItems(false);
		}
		DynamicObjectCollection dys = model.getEntryEntity(entryKey);
		if (Objects.nonNull(dys) && dys.size() > 0) {
			for (DynamicObject dy : dys) {
				DataEntityState innerDataEntityState = dy.getDataEntityState();
				Iterable<IDataEntityProperty> bizChangedProperties = innerDataEntityState.getBizChangedProperties();
				for (IDataEntityProperty iDataEntityProperty : bizChangedProperties) {
					String name = iDataEntityProperty.getName();
					// A whole entry named in the unchecked list clears every changed field of its
					// rows.
					if (uncheckField.contains(name) || uncheckField.contains(entryKey)) {
						dy.getDataEntityState().setBizChanged(iDataEntityProperty.getOrdinal(), false);
					}
				}
				changeProperty.addAll((Collection) dy.getDataEntityState().getBizChangedProperties());
			}
		}
	}

	private boolean checkDataChanged() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		if (showParameter instanceof BillShowParameter) {
			BillShowParameter billShowParameter = (BillShowParameter)showParameter;
			// For bills both the form status and the bill status must be non-view, and the model
			// must still report changes after beforeClosed reset the flag.
			return billShowParameter.getStatus() != OperationStatus.VIEW && billShowParameter.getBillStatus() != BillOperationStatus.VIEW && this.getModel().getDataChanged();
		} else {
			return showParameter.getStatus() != OperationStatus.VIEW && this.getModel().getDataChanged();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		if ("continue_close".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
			this.closeConfirmStatus = true;
			FormShowParameter showParameter = this.getView().getFormShowParameter();
			// Switching to view status also makes checkDataChanged return false on the repeated
			// close.
			showParameter.setStatus(OperationStatus.VIEW);
			this.getView().close();
		}
	}

	public boolean isView() {
		return OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus());
	}
	
	/**
	 * Subclasses override to change the default four names; a name may be a header field, an entry
	 * field or an entry key.
	 */
	protected List<String> getUnCheckField(){
		List<String> uncheckFieldList = new ArrayList<>();
		uncheckFieldList.add("status");
		uncheckFieldList.add("enable");
		uncheckFieldList.add("creator_id");
		uncheckFieldList.add("createtime");
		return uncheckFieldList;
	}


}
