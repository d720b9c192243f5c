/*
 * After its data is bound, sets a bill form's operation status from the form's show status and
 * from the value and default of its status field.
 */
package kd.hr.hbp.formplugin.web.template;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.script.annotations.KSMethod;

/**
 * 功能描述：模板单据编辑插件
 */
public class TemplateBillEdit extends AbstractBasePlugIn {
	@Override
	public void afterBindData(EventObject e) {
		// Runs after data binding so that the status value of the loaded or new bill can be read.
		setBillStatus();
	}

	/**
	 * 方法描述：设置状态机
	 */
	@KSMethod
	private void setBillStatus() {
		IDataEntityProperty property = getModel().getProperty("status");
		// Forms without a status field are left unchanged.
		if (property != null) {
			if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
				((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
			} else {
				BillStatusProp billStatusProp = (BillStatusProp) property;
				String defValue = (String) billStatusProp.getDefValue();
				String value = (String) this.getModel().getValue("status");
				// Value "A", or a field whose default is "C", gives edit or add-new, so with
				// default "C" even value "C" maps to edit rather than audit; otherwise "B" maps to
				// submit and "C" to audit.
				if ("A".equals(value) || "C".equals(defValue)) {
					// Whether the entity was loaded from the database decides edit versus add-new.
					boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
					// 已保存的数据为修改状态，否则为新增状态
					if (bFromDb) {
						((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
					} else {
						((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
					}
				} else if ("B".equals(value)) {
					((IBillView) this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
				} else if ("C".equals(value)) {
					((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
				}
			}
		}
	}
}
