/*
 * After data binding, picks the bill operation status (view, edit, add-new, submit or audit) from
 * the form's show status and from the value and default of its status field.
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
 * Description:提交状态新增和审核状态设置提交状态，未审核
 */
public class UnAuditTemplateBillEdit extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
       setBillStatus();
    }


    /**
     * 方法描述：设置状态机
     */
    @KSMethod
    private void setBillStatus() {
        IDataEntityProperty prop = getModel().getProperty("status");
        // Forms without a status field are skipped.
        if (prop != null) {
            // A form opened in view status stays read-only whatever its status value.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            } else {
                BillStatusProp bsProp = (BillStatusProp)prop;
                String defValue = (String)bsProp.getDefValue();
                String value = (String)this.getModel().getValue("status");
                // Edit or add-new applies when the value is "A" or the field default is "B", so
                // with default "B" a value of "B" gives edit rather than submit; otherwise "B"
                // maps to submit, "C" to audit, and any other value leaves the status untouched.
                if (!"A".equals(value) && !"B".equals(defValue)) {
                    if ("B".equals(value)) {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                    } else if ("C".equals(value)) {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                    }
                } else {
                    // Entities loaded from the database get edit, and new ones get add-new.
                    boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    } else {
                        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                    }
                }
            }

        }
    }
}
