/*
 * After data is bound, a record whose issyspreset flag is true is switched to view status, both on
 * the form show parameter and as bill status, so preset records open read-only.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

/**
* Hrdp打造的公共基础资料编辑页面插件父类，系统预置数据以查看状态打开
*
*/
public class HRBaseDataCommonFieldLockEdit extends HRDataBaseEdit {
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        boolean issyspreset = dynamicObject.getBoolean("issyspreset");
        FormShowParameter form = this.getView().getFormShowParameter();
        // The cast below requires the view to be a bill view.
        if (issyspreset) {
            form.setStatus(OperationStatus.VIEW);
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
        }
    }
}
